/*
 * Stand-in for the BASS audio engine (native, not served by any registry): it does BASS's bookkeeping - the init
 * flag, config values, plugin handles, a table of stream/mixer/tempo channels with their state, byte position
 * (moved on by SystemClock.uptimeMillis() while playing), length, attributes and attribute slides, syncs (END, POS,
 * SLIDE; called back on the main Looper, with a Handler set for the next one due) and effect parameters (kept and
 * read back) - and sets BASS's error codes. It makes and decodes no sound: data and levels read back as silence,
 * and a slid attribute takes its target value when the slide time is over. Streams open RIFF/WAVE (PCM or float)
 * and MPEG Layer III files, whose length comes from the header (WAVE data size; MP3 Xing/VBRI frame count, else
 * CBR bitrate and file size); other formats, and all MOD musics, fail with BASS_ERROR_FILEFORM. URL streams: only
 * file:// and http(s) on localhost, fetched whole and handed to the DOWNLOADPROC; other URLs fail with
 * BASS_ERROR_FILEOPEN. Plugins are recorded but load nothing, so they add no format. Unset config values read 0.
 */
package com.un4seen.bass;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state sits in static maps guarded by the class lock. Nothing moves between calls except
 * through update(), which each call and the main-Looper TICK run first, and schedule(), which then
 * re-arms TICK for the next slide end, sync position or stream end. BASS instead moves its
 * channels on from its own update threads.
 */
public class BASS {
    public static final int BASS_CONFIG_BUFFER = 0;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_MUSIC_DECODE = BASS_STREAM_DECODE;
    public static final int BASS_MUSIC_PRESCAN = 0x20000;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_PAN = 3;
    public static final int BASS_SYNC_POS = 0;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_SLIDE = 5;
    public static final int BASS_SYNC_MIXTIME = 0x40000000;
    public static final int BASS_FX_DX8_ECHO = 3;
    public static final int BASS_FX_DX8_REVERB = 8;

    // BASS error codes, BASS_FILEPOS modes and BASS_ACTIVE states, and the kinds of channel kept here
    static final int ERROR_FILEOPEN = 2, ERROR_HANDLE = 5, ERROR_POSITION = 7, ERROR_INIT = 8, ERROR_ALREADY = 14,
            ERROR_ILLTYPE = 19, ERROR_ILLPARAM = 20, ERROR_NOPLAY = 24, ERROR_NOTFILE = 27, ERROR_NOTAVAIL = 37,
            ERROR_DECODE = 38, ERROR_TIMEOUT = 40, ERROR_FILEFORM = 41, ERROR_ENDED = 45;
    static final int FILEPOS_END = 2, FILEPOS_BUFFER = 5, FX_DX8_FLANGER = 4;
    static final int ACTIVE_STOPPED = 0, ACTIVE_PLAYING = 1, ACTIVE_PAUSED = 3;
    static final int STREAM = 0, MIXER = 1, TEMPO = 2;
    static final int VERSION = 0x02040000; // the 2.4 interface this stand-in follows

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
    }

    public static class BASS_DX8_ECHO {
        public float fWetDryMix;
    }

    public static class BASS_DX8_FLANGER {
        public float fDepth;
    }

    public static class BASS_DX8_REVERB {
        public float fReverbMix;
    }

    static class Chan {
        final int kind, flags, freq, chans;
        int handle, state;
        boolean url, ended;
        long length = -1, fileSize, dataOffset, dataSize, tick; // length in decoded 16-bit bytes, the rest in file bytes
        double pos;                                             // decoded bytes gone by (a tempo stream uses its source's)
        Chan owner, src;                                        // mixer/tempo stream holding this one; a tempo stream's source
        final List<Chan> sources = new ArrayList<>();
        final Map<Integer, Float> attribs = new HashMap<>();
        final Map<Integer, Slide> slides = new HashMap<>();
        final List<Sync> syncs = new ArrayList<>();

        Chan(int kind, int flags, int freq, int chans) {
            this.kind = kind;
            this.flags = flags;
            this.freq = freq;
            this.chans = chans;
        }

        /**
         * Always counts 2-byte samples. The BASS_SAMPLE_FLOAT flag, which makes BASS output 4-byte
         * samples, is ignored here. A float stream's byte lengths, positions and byte/second
         * conversions therefore come out at half of BASS's.
         */
        double rate() {
            return freq * chans * 2.0;
        }
    }

    static class Slide {
        final float to;
        final long end;

        Slide(float to, long end) {
            this.to = to;
            this.end = end;
        }
    }

    static class Sync {
        final int handle, type;
        final long param;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, long param, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.param = param;
            this.proc = proc;
            this.user = user;
        }
    }

    static class Fx {
        final int type;
        final Chan chan;
        final Map<Integer, Object> params = new HashMap<>(); // PEAKEQ keeps one per band

        Fx(int type, Chan chan) {
            this.type = type;
            this.chan = chan;
        }
    }

    static volatile boolean init;
    static int next = 1;
    static final Map<Integer, Chan> chans = new HashMap<>();
    static final Map<Integer, Fx> fxs = new HashMap<>();
    static final Map<Integer, Integer> config = new HashMap<>();
    static final Map<Integer, String> plugins = new HashMap<>();
    static final Map<Integer, Class<?>> FX_PARAMS = new HashMap<>();
    static final List<String> LOCAL = Arrays.asList("localhost", "127.0.0.1", "[::1]");
    static final ThreadLocal<Integer> error = new ThreadLocal<>();
    static final int[] KBPS1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] KBPS2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    static Handler handler;
    static final Runnable TICK = () -> {
        synchronized (BASS.class) {
            update();
            schedule();
        }
    };

    static {
        FX_PARAMS.put(BASS_FX_DX8_ECHO, BASS_DX8_ECHO.class);
        FX_PARAMS.put(FX_DX8_FLANGER, BASS_DX8_FLANGER.class);
        FX_PARAMS.put(BASS_FX_DX8_REVERB, BASS_DX8_REVERB.class);
        FX_PARAMS.put(BASS_FX.BASS_FX_BFX_VOLUME, BASS_FX.BASS_BFX_VOLUME.class);
        FX_PARAMS.put(BASS_FX.BASS_FX_BFX_PEAKEQ, BASS_FX.BASS_BFX_PEAKEQ.class);
        FX_PARAMS.put(BASS_FX.BASS_FX_BFX_DAMP, BASS_FX.BASS_BFX_DAMP.class);
        FX_PARAMS.put(BASS_FX.BASS_FX_BFX_AUTOWAH, BASS_FX.BASS_BFX_AUTOWAH.class);
        FX_PARAMS.put(BASS_FX.BASS_FX_BFX_COMPRESSOR, BASS_FX.BASS_BFX_COMPRESSOR.class);
        FX_PARAMS.put(BASS_FX.BASS_FX_BFX_COMPRESSOR2, BASS_FX.BASS_BFX_COMPRESSOR2.class);
        FX_PARAMS.put(BASS_FX.BASS_FX_BFX_BQF, BASS_FX.BASS_BFX_BQF.class);
    }

    // ---- engine ----

    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        // device, freq and flags are ignored and no output device is opened, so this never fails
        // with BASS's device errors; it fails only when already initialized.
        if (init) return err(ERROR_ALREADY);
        init = true;
        return ok();
    }

    public static synchronized boolean BASS_Free() {
        if (!init) return err(ERROR_INIT);
        init = false;
        chans.clear();
        fxs.clear();
        h().removeCallbacks(TICK);
        return ok();
    }

    public static synchronized boolean BASS_Start() {
        return init ? ok() : err(ERROR_INIT);
    }

    public static int BASS_GetVersion() {
        return VERSION;
    }

    public static int BASS_ErrorGetCode() {
        Integer e = error.get();
        return e == null ? 0 : e;
    }

    /**
     * Any option number is stored, including ones BASS rejects with BASS_ERROR_ILLTYPE, and the
     * value is neither checked nor applied to anything.
     */
    public static synchronized boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok();
    }

    /**
     * An unknown option reads 0 here, where BASS returns -1 with BASS_ERROR_ILLTYPE.
     */
    public static synchronized int BASS_GetConfig(int option) {
        Integer v = config.get(option);
        return ok(v == null ? 0 : v);
    }

    /**
     * The file is neither opened nor checked, so a missing plugin still gets a handle, where BASS
     * fails with BASS_ERROR_FILEOPEN; only loading the same name twice gives BASS_ERROR_ALREADY.
     */
    public static synchronized int BASS_PluginLoad(String file, int flags) {
        if (plugins.containsValue(file)) return err(ERROR_ALREADY, 0);
        plugins.put(next, file);
        return ok(next++);
    }

    public static synchronized boolean BASS_PluginFree(int handle) {
        if (handle == 0) plugins.clear();
        else if (plugins.remove(handle) == null) return err(ERROR_HANDLE);
        return ok();
    }

    // ---- streams ----

    public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        if (!init) return err(ERROR_INIT, 0);
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            long size = length != 0 ? length : r.length() - offset;
            int skip = id3(read(r, offset, Math.min(size, 10)));
            return open(read(r, offset, Math.min(size, skip + 65536)), size, flags, false);
        } catch (IOException e) {
            return err(ERROR_FILEOPEN, 0);
        }
    }

    /**
     * The whole body is read before this returns, and the DOWNLOADPROC gets it later on the main
     * Looper in one piece. BASS instead hands the data over in blocks from its download thread as
     * they arrive.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (!init) return err(ERROR_INIT, 0);
        byte[] data;
        try {
            URL u = new URL(url);
            if (!u.getProtocol().equals("file") && !(u.getProtocol().startsWith("http") && LOCAL.contains(u.getHost())))
                return err(ERROR_FILEOPEN, 0);
            URLConnection con = u.openConnection();
            if (con instanceof HttpURLConnection && ((HttpURLConnection) con).getResponseCode() >= 400)
                return err(ERROR_FILEOPEN, 0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            data = out.toByteArray();
            data = Arrays.copyOfRange(data, Math.min(offset, data.length), data.length);
        } catch (SocketTimeoutException e) {
            return err(ERROR_TIMEOUT, 0);
        } catch (IOException e) {
            return err(ERROR_FILEOPEN, 0);
        }
        final byte[] got = data;
        final int handle;
        synchronized (BASS.class) {
            handle = open(got, got.length, flags, true);
        }
        if (handle != 0 && proc != null) h().post(() -> {
            synchronized (BASS.class) {
                if (!chans.containsKey(handle)) return;
            }
            proc.DOWNLOADPROC(ByteBuffer.wrap(got), got.length, user);
            proc.DOWNLOADPROC(null, 0, user); // download done
        });
        return handle;
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Chan c = chan(handle);
        if (c == null) return false;
        update();
        free(c);
        schedule();
        return ok();
    }

    /**
     * Only FILEPOS_END, and FILEPOS_BUFFER for URL streams, are answered here. Modes that BASS
     * supports, such as the current or download position, fail with BASS_ERROR_NOTAVAIL.
     */
    public static synchronized long BASS_StreamGetFilePosition(int handle, int mode) {
        Chan c = chan(handle);
        if (c == null) return -1;
        if (c.kind == TEMPO) c = c.src; // a tempo stream answers for the file of its source
        if (c.kind != STREAM) return err(ERROR_NOTFILE, -1L);
        update();
        if (mode == FILEPOS_END) return ok(c.fileSize);
        // Not streamed in blocks, a URL stream keeps all it has downloaded - here the whole file - in its buffer.
        if (mode == FILEPOS_BUFFER && c.url) return ok(c.fileSize);
        return err(ERROR_NOTAVAIL, -1L);
    }

    // No MOD player here: every module is a format it can't read, so no music handle is ever made.
    public static synchronized int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        if (!init) return err(ERROR_INIT, 0);
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            return err(ERROR_FILEFORM, 0);
        } catch (IOException e) {
            return err(ERROR_FILEOPEN, 0);
        }
    }

    public static boolean BASS_MusicFree(int handle) {
        return err(ERROR_HANDLE);
    }

    // ---- channels ----

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Chan c = chan(handle);
        if (c == null) return false;
        if (decode(c)) return err(ERROR_DECODE);
        update();
        if (restart) seek(c, 0);
        c.state = ACTIVE_PLAYING;
        schedule();
        return ok();
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Chan c = chan(handle);
        if (c == null) return false;
        if (decode(c)) return err(ERROR_DECODE);
        update();
        if (c.state != ACTIVE_PLAYING) return err(c.state == ACTIVE_PAUSED ? ERROR_ALREADY : ERROR_NOPLAY);
        c.state = ACTIVE_PAUSED;
        schedule();
        return ok();
    }

    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Chan c = chan(handle);
        if (c == null) return -1;
        Chan t = c.kind == TEMPO ? c.src : c;
        if ((mode & 0xFFFF) != BASS_POS_BYTE || t.kind != STREAM) return err(ERROR_NOTAVAIL, -1L);
        return ok(t.length);
    }

    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Chan c = chan(handle);
        if (c == null) return -1;
        if ((mode & 0xFFFF) != BASS_POS_BYTE) return err(ERROR_NOTAVAIL, -1L);
        update();
        return ok((long) pos(c));
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Chan c = chan(handle);
        if (c == null) return false;
        Chan t = c.kind == TEMPO ? c.src : c;
        if ((mode & 0xFFFF) != BASS_POS_BYTE) return err(ERROR_NOTAVAIL);
        if (pos < 0 || t.kind == STREAM && pos > t.length) return err(ERROR_POSITION);
        update();
        seek(c, pos);
        schedule();
        return ok();
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Chan c = chan(handle);
        return c == null ? -1 : ok(pos / c.rate());
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Chan c = chan(handle);
        return c == null ? -1 : ok((long) (pos * c.freq) * c.chans * 2);
    }

    public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Chan c = chan(handle);
        if (c == null) return false;
        // Only freq is filled; BASS also fills the channel count, flags, type and more, which the
        // class here does not hold.
        info.freq = c.freq;
        return ok();
    }

    // length is a plain byte count; a decoding channel moves on by what it returns, the others give what they play
    public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Chan c = chan(handle);
        if (c == null) return -1;
        if (c.owner != null) return err(ERROR_NOTAVAIL, -1);
        update();
        if (decode(c)) {
            if (c.ended) return err(ERROR_ENDED, -1);
            double from = pos(c);
            run(c, length / c.rate());
            length = (int) Math.round((pos(c) - from) / speed(c));
            schedule();
        }
        for (int i = 0; i < length; i++) buffer.put(i, (byte) 0);
        return ok(length);
    }

    public static synchronized boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        Chan c = chan(handle);
        if (c == null) return false;
        if (c.owner != null) return err(ERROR_NOTAVAIL);
        update();
        if (decode(c)) {
            if (c.ended) return err(ERROR_ENDED);
            run(c, length);
            schedule();
        }
        Arrays.fill(levels, 0, (flags & 1) != 0 ? 1 : (flags & 2) != 0 ? 2 : c.chans, 0f); // BASS_LEVEL_MONO, _STEREO
        return ok();
    }

    public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Chan c = chan(handle);
        if (c == null) return false;
        // Only volume, pan and, on tempo streams, tempo and tempo pitch are accepted. Other
        // attributes BASS supports, such as BASS_ATTRIB_FREQ, fail here with BASS_ERROR_ILLTYPE.
        if (!attrib(c, attrib)) return err(ERROR_ILLTYPE);
        update();
        c.slides.remove(attrib);
        c.attribs.put(attrib, value);
        schedule();
        return ok();
    }

    public static synchronized boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        Chan c = chan(handle);
        if (c == null) return false;
        // attrib must match exactly, so an attribute carrying the BASS_SLIDE_LOG flag, which BASS
        // accepts, fails here with BASS_ERROR_ILLTYPE.
        if (!attrib(c, attrib)) return err(ERROR_ILLTYPE);
        update();
        c.slides.put(attrib, new Slide(value, SystemClock.uptimeMillis() + time));
        schedule();
        return ok();
    }

    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Chan c = chan(handle);
        if (c == null) return 0;
        int t = type & 0xFFFFFF; // without the MIXTIME/ONETIME/THREAD flags
        // Other sync types BASS offers, such as META, STALL or FREE, fail here with
        // BASS_ERROR_ILLTYPE.
        if (t != BASS_SYNC_POS && t != BASS_SYNC_END && t != BASS_SYNC_SLIDE) return err(ERROR_ILLTYPE, 0);
        update();
        // The stripped flags change nothing here. A ONETIME sync stays and can fire again, and a
        // MIXTIME sync is still posted to the main Looper instead of running at once in the mixing
        // thread as in BASS.
        c.syncs.add(new Sync(next, t, param, proc, user));
        schedule();
        return ok(next++);
    }

    public static synchronized boolean BASS_ChannelRemoveSync(int handle, int sync) {
        Chan c = chan(handle);
        if (c == null) return false;
        return c.syncs.removeIf(s -> s.handle == sync) ? ok() : err(ERROR_HANDLE);
    }

    // ---- effects ----

    public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
        // priority, which sets the order of a channel's effects in BASS, is ignored; the effect is
        // only recorded and never touches any data.
        Chan c = chan(handle);
        if (c == null) return 0;
        Class<?> k = FX_PARAMS.get(type);
        if (k == null) return err(ERROR_ILLTYPE, 0);
        Fx f = new Fx(type, c);
        if (k != BASS_FX.BASS_BFX_PEAKEQ.class) f.params.put(0, make(k)); // PEAKEQ bands come when set
        fxs.put(next, f);
        return ok(next++);
    }

    public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
        Fx f = fxs.get(fx);
        if (f == null || f.chan != chans.get(handle)) return err(ERROR_HANDLE);
        fxs.remove(fx);
        return ok();
    }

    public static synchronized boolean BASS_FXSetParameters(int handle, Object params) {
        Fx f = fxs.get(handle);
        if (f == null) return err(ERROR_HANDLE);
        // Values are stored as given, with no range check, where BASS rejects out-of-range
        // parameters with BASS_ERROR_ILLPARAM.
        if (params.getClass() != FX_PARAMS.get(f.type)) return err(ERROR_ILLPARAM);
        f.params.put(band(params), copy(params, make(params.getClass())));
        return ok();
    }

    public static synchronized boolean BASS_FXGetParameters(int handle, Object params) {
        Fx f = fxs.get(handle);
        if (f == null) return err(ERROR_HANDLE);
        Object kept = f.params.get(band(params));
        if (params.getClass() != FX_PARAMS.get(f.type) || kept == null) return err(ERROR_ILLPARAM);
        copy(kept, params);
        return ok();
    }

    // ---- inside ----

    static boolean ok() {
        error.set(0);
        return true;
    }

    static int ok(int v) {
        error.set(0);
        return v;
    }

    static long ok(long v) {
        error.set(0);
        return v;
    }

    static double ok(double v) {
        error.set(0);
        return v;
    }

    static boolean err(int code) {
        error.set(code);
        return false;
    }

    static int err(int code, int v) {
        error.set(code);
        return v;
    }

    static long err(int code, long v) {
        error.set(code);
        return v;
    }

    static synchronized Handler h() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    static Chan chan(int handle) {
        Chan c = chans.get(handle);
        if (c == null) error.set(ERROR_HANDLE);
        return c;
    }

    static int add(Chan c) {
        c.handle = next++;
        chans.put(c.handle, c);
        return ok(c.handle);
    }

    static void free(Chan c) {
        chans.remove(c.handle);
        fxs.values().removeIf(f -> f.chan == c);
        if (c.owner != null) c.owner.sources.remove(c);
        for (Chan s : c.sources) s.owner = null;
        if (c.src != null) {
            if ((c.flags & BASS_FX.BASS_FX_FREESOURCE) != 0) free(c.src);
            else c.src.owner = null;
        }
    }

    static boolean decode(Chan c) {
        return (c.flags & BASS_STREAM_DECODE) != 0;
    }

    static boolean attrib(Chan c, int a) {
        return a == BASS_ATTRIB_VOL || a == BASS_ATTRIB_PAN
                || c.kind == TEMPO && (a == BASS_FX.BASS_ATTRIB_TEMPO || a == BASS_FX.BASS_ATTRIB_TEMPO_PITCH);
    }

    static double pos(Chan c) {
        return c.kind == TEMPO ? pos(c.src) : c.pos;
    }

    static double speed(Chan c) {
        return c.kind == TEMPO ? 1 + c.attribs.getOrDefault(BASS_FX.BASS_ATTRIB_TEMPO, 0f) / 100 : 1;
    }

    static void seek(Chan c, long pos) {
        Chan t = c.kind == TEMPO ? c.src : c;
        t.pos = pos;
        t.ended = c.ended = false;
    }

    // Brings every channel up to now: ends due slides, moves playing channels on by the time gone by.
    static void update() {
        long now = SystemClock.uptimeMillis();
        for (Chan c : chans.values()) {
            for (Iterator<Map.Entry<Integer, Slide>> it = c.slides.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, Slide> e = it.next();
                if (e.getValue().end > now) continue;
                it.remove();
                c.attribs.put(e.getKey(), e.getValue().to);
                fire(c, BASS_SYNC_SLIDE, e.getKey());
            }
            if (c.state == ACTIVE_PLAYING && run(c, (now - c.tick) / 1000.0)) c.state = ACTIVE_STOPPED;
            c.tick = now;
        }
    }

    // Moves c (and its sources) on by secs seconds of its output, firing the syncs passed; true once c has ended.
    static boolean run(Chan c, double secs) {
        if (c.ended) return true;
        double from = pos(c);
        if (c.kind == TEMPO) {
            c.ended = run(c.src, secs * speed(c));
        } else if (c.kind == STREAM) {
            c.pos += secs * c.rate();
            c.ended = c.pos > c.length - 1e-3;
            if (c.ended) c.pos = c.length;
        } else {
            boolean done = (c.flags & BASSmix.BASS_MIXER_END) != 0;
            for (Chan s : c.sources) done &= run(s, secs);
            c.pos += secs * c.rate();
            c.ended = done;
        }
        for (Sync s : c.syncs) if (s.type == BASS_SYNC_POS && s.param > from && s.param <= pos(c) + 1e-3) post(c, s, 0);
        if (c.ended) fire(c, BASS_SYNC_END, 0);
        return c.ended;
    }

    // Seconds of c's output until its end or its next position sync (or a source's).
    static double next(Chan c) {
        double t = Double.MAX_VALUE, p = pos(c);
        for (Sync s : c.syncs) if (s.type == BASS_SYNC_POS && s.param > p) t = Math.min(t, (s.param - p) / c.rate() / speed(c));
        if (c.kind == TEMPO) return Math.min(t, next(c.src) / speed(c));
        if (c.kind == STREAM) return Math.min(t, (c.length - c.pos) / c.rate());
        boolean done = (c.flags & BASSmix.BASS_MIXER_END) != 0;
        for (Chan s : c.sources) {
            if (s.ended) continue;
            done = false;
            t = Math.min(t, next(s));
        }
        return done ? 0 : t;
    }

    static void schedule() {
        long now = SystemClock.uptimeMillis();
        double t = Double.MAX_VALUE;
        for (Chan c : chans.values()) {
            for (Slide s : c.slides.values()) t = Math.min(t, s.end - now);
            if (c.state == ACTIVE_PLAYING) t = Math.min(t, next(c) * 1000);
        }
        h().removeCallbacks(TICK);
        if (t < 1e12) h().postDelayed(TICK, (long) Math.ceil(Math.max(0, t)));
    }

    static void fire(Chan c, int type, int data) {
        for (Sync s : c.syncs) if (s.type == type) post(c, s, data);
    }

    static void post(Chan c, Sync s, int data) {
        h().post(() -> {
            synchronized (BASS.class) {
                if (chans.get(c.handle) != c || !c.syncs.contains(s)) return;
            }
            s.proc.SYNCPROC(s.handle, c.handle, data, s.user);
        });
    }

    static int band(Object params) {
        return params instanceof BASS_FX.BASS_BFX_PEAKEQ ? ((BASS_FX.BASS_BFX_PEAKEQ) params).lBand : 0;
    }

    static Object copy(Object from, Object to) {
        try {
            for (Field f : from.getClass().getFields()) f.set(to, f.get(from));
            return to;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object make(Class<?> k) {
        try {
            return k.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- file formats ----

    static byte[] read(RandomAccessFile r, long at, long n) throws IOException {
        byte[] b = new byte[(int) n];
        r.seek(at);
        r.readFully(b);
        return b;
    }

    static int open(byte[] b, long size, int flags, boolean url) {
        Chan c = wav(b, size, flags);
        if (c == null) c = mp3(b, size, flags);
        if (c == null) return err(ERROR_FILEFORM, 0);
        c.url = url;
        c.fileSize = size;
        return add(c);
    }

    static Chan wav(byte[] b, long size, int flags) {
        if (!is(b, 0, "RIFF") || !is(b, 8, "WAVE")) return null;
        int fmt = -1;
        for (long i = 12; i + 8 <= b.length; i += 8 + (le(b, (int) i + 4, 4) + 1 & ~1L)) {
            int at = (int) i;
            if (is(b, at, "fmt ")) fmt = at + 8;
            if (!is(b, at, "data") || fmt < 0 || fmt + 16 > b.length) continue;
            long format = le(b, fmt, 2) == 0xFFFE && fmt + 26 <= b.length ? le(b, fmt + 24, 2) : le(b, fmt, 2);
            int chans = (int) le(b, fmt + 2, 2), freq = (int) le(b, fmt + 4, 4), align = (int) le(b, fmt + 12, 2);
            if (format != 1 && format != 3 || chans == 0 || freq == 0 || align == 0) return null;
            Chan c = new Chan(STREAM, flags, freq, chans);
            c.dataOffset = at + 8;
            c.dataSize = Math.min(le(b, at + 4, 4), size - c.dataOffset);
            c.length = c.dataSize / align * chans * 2;
            return c;
        }
        return null;
    }

    // The first MPEG Layer III frame followed by another within 64 KB past any ID3v2 tag.
    static Chan mp3(byte[] b, long size, int flags) {
        for (int i = id3(b), end = Math.min(b.length, i + 65536); i + 4 <= end; i++) {
            int n = frame(b, i);
            if (n == 0 || frame(b, i + n) == 0) continue;
            int ver = b[i + 1] >> 3 & 3, chans = (b[i + 3] & 0xC0) == 0xC0 ? 1 : 2, freq = mp3Freq(ver, b[i + 2] >> 2 & 3);
            int x = i + 4 + (ver == 3 ? (chans == 1 ? 17 : 32) : (chans == 1 ? 9 : 17)); // past the side info
            long frames = -1;
            if ((is(b, x, "Xing") || is(b, x, "Info")) && x + 12 <= b.length && (b[x + 7] & 1) != 0) frames = be(b, x + 8);
            else if (is(b, i + 36, "VBRI") && i + 54 <= b.length) frames = be(b, i + 50);
            int kbps = (ver == 3 ? KBPS1 : KBPS2)[(b[i + 2] & 0xFF) >> 4];
            Chan c = new Chan(STREAM, flags, freq, chans);
            c.dataOffset = i;
            c.dataSize = size - i;
            c.length = (frames >= 0 ? frames * (ver == 3 ? 1152 : 576) : (long) (c.dataSize * 8.0 / (kbps * 1000) * freq)) * chans * 2;
            return c;
        }
        return null;
    }

    // Size of the MPEG Layer III frame whose header is at b[i], or 0 if there is none.
    static int frame(byte[] b, int i) {
        if (i + 4 > b.length || (b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE6) != 0xE2) return 0;
        int ver = b[i + 1] >> 3 & 3, br = (b[i + 2] & 0xFF) >> 4, sr = b[i + 2] >> 2 & 3;
        if (ver == 1 || br == 0 || br == 15 || sr == 3) return 0;
        return (ver == 3 ? 144000 * KBPS1[br] : 72000 * KBPS2[br]) / mp3Freq(ver, sr) + (b[i + 2] >> 1 & 1);
    }

    static int mp3Freq(int ver, int sr) {
        return new int[]{44100, 48000, 32000}[sr] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
    }

    static int id3(byte[] b) {
        if (!is(b, 0, "ID3") || b.length < 10) return 0;
        return 10 + ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | b[9] & 0x7F) + ((b[5] & 0x10) != 0 ? 10 : 0);
    }

    static boolean is(byte[] b, int at, String s) {
        if (at < 0 || at + s.length() > b.length) return false;
        for (int k = 0; k < s.length(); k++) if (b[at + k] != s.charAt(k)) return false;
        return true;
    }

    static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int k = n - 1; k >= 0; k--) v = v << 8 | b[at + k] & 0xFF;
        return v;
    }

    static long be(byte[] b, int at) {
        long v = 0;
        for (int k = 0; k < 4; k++) v = v << 8 | b[at + k] & 0xFF;
        return v;
    }
}
