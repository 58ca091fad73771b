/*
 * Stand-in for the BASS_FX add-on of the BASS audio engine (native, not served by any registry): a tempo stream
 * wraps a decoding channel and, while it plays, moves it on at the speed its tempo attribute gives (the engine's
 * bookkeeping is in BASS.java). The BFX parameter classes only carry values that BASS_FXSetParameters keeps and
 * BASS_FXGetParameters reads back; no effect is applied and no sound is made.
 */
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_FX_FREESOURCE = 0x10000;
    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;
    public static final int BASS_BFX_CHANALL = -1;
    public static final int BASS_FX_BFX_VOLUME = 0x10003;
    public static final int BASS_FX_BFX_PEAKEQ = 0x10004;
    public static final int BASS_FX_BFX_DAMP = 0x10008;
    public static final int BASS_FX_BFX_AUTOWAH = 0x10009;
    public static final int BASS_FX_BFX_COMPRESSOR = 0x1000f;
    public static final int BASS_FX_BFX_COMPRESSOR2 = 0x10011;
    public static final int BASS_FX_BFX_BQF = 0x10013;
    public static final int BASS_BFX_BQF_PEAKINGEQ = 6;
    public static final int BASS_BFX_BQF_LOWSHELF = 7;
    public static final int BASS_BFX_BQF_HIGHSHELF = 8;

    public static class BASS_BFX_PEAKEQ {
        public int lBand, lChannel;
        public float fBandwidth, fQ, fCenter, fGain;
    }

    public static class BASS_BFX_BQF {
        public int lFilter, lChannel;
        public float fCenter, fGain, fBandwidth, fS;
    }

    public static class BASS_BFX_DAMP {
        public float fTarget, fQuiet, fRate, fGain, fDelay;
        public int lChannel;
    }

    public static class BASS_BFX_COMPRESSOR {
        public float fThreshold, fAttacktime, fReleasetime;
        public int lChannel;
    }

    public static class BASS_BFX_COMPRESSOR2 {
        public float fGain, fThreshold, fAttack, fRelease;
    }

    public static class BASS_BFX_VOLUME {
        public int lChannel;
        public float fVolume;
    }

    public static class BASS_BFX_AUTOWAH {
        public float fFeedback;
    }

    public static int BASS_FX_GetVersion() {
        return BASS.VERSION;
    }

    public static int BASS_FX_TempoCreate(int chan, int flags) {
        synchronized (BASS.class) {
            BASS.Chan s = BASS.chan(chan);
            if (s == null) return 0;
            if (!BASS.decode(s)) return BASS.err(BASS.ERROR_DECODE, 0);
            if (s.owner != null) return BASS.err(BASS.ERROR_ALREADY, 0);
            BASS.Chan c = new BASS.Chan(BASS.TEMPO, flags, s.freq, s.chans);
            c.src = s;
            s.owner = c;
            return BASS.add(c);
        }
    }
}
