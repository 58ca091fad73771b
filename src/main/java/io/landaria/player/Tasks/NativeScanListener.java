package io.landaria.player.Tasks;

public interface NativeScanListener {
    /**
     * A track read from the audio file name in folder parent. The encodings tell how each text tag
     * was stored (see MediaScanner.decodeString); duration is in seconds, dateAdded the file's
     * modification time in seconds.
     */
    void onGetAudio(String parent, String name, String title, String artist, String album, String composer,
                    int titleEncoding, int artistEncoding, int albumEncoding, int composerEncoding,
                    int trackNumber, int duration, int bitrate, int dateAdded, int year);
    void onGetCue(String parent, String name);
    void onGetPls(String parent, String name);
    /**
     * Asked for each file whether its track should be processed, given its folder, name and
     * modification time.
     */
    boolean needToProcessTrack(String parent, String name, int lastModifTime);
}
