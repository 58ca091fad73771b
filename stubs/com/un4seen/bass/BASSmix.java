/*
 * Stand-in for the BASSmix add-on of the BASS audio engine (native, not served by any registry): a mixer stream
 * holds decoding source channels and moves them on while it plays, ending with them under BASS_MIXER_END (the
 * engine's bookkeeping is in BASS.java). Nothing is mixed and no sound is made.
 */
package com.un4seen.bass;

public class BASSmix {
    public static final int BASS_MIXER_END = 0x10000;
    public static final int BASS_MIXER_NORAMPIN = 0x800000;

    public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
        synchronized (BASS.class) {
            if (!BASS.init) return BASS.err(BASS.ERROR_INIT, 0);
            if (freq <= 0 || chans <= 0) return BASS.err(BASS.ERROR_ILLPARAM, 0);
            return BASS.add(new BASS.Chan(BASS.MIXER, flags, freq, chans));
        }
    }

    public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
        synchronized (BASS.class) {
            BASS.Chan m = BASS.chan(handle), s = BASS.chan(channel);
            if (m == null || s == null) return false;
            if (m.kind != BASS.MIXER) return BASS.err(BASS.ERROR_HANDLE);
            if (!BASS.decode(s)) return BASS.err(BASS.ERROR_DECODE);
            if (s.owner != null) return BASS.err(BASS.ERROR_ALREADY);
            BASS.update();
            s.owner = m;
            m.sources.add(s);
            BASS.schedule();
            return BASS.ok();
        }
    }

    public static boolean BASS_Mixer_ChannelRemove(int handle) {
        synchronized (BASS.class) {
            BASS.Chan s = BASS.chan(handle);
            if (s == null) return false;
            if (s.owner == null || s.owner.kind != BASS.MIXER) return BASS.err(BASS.ERROR_HANDLE);
            BASS.update();
            s.owner.sources.remove(s);
            s.owner = null;
            BASS.schedule();
            return BASS.ok();
        }
    }
}
