package io.landaria.player.Tasks;

public interface NativeScanListener {
    void onGetAudio(String path, String title, String artist, String album, String albumArtist, String genre,
                    int trackNumber, int year, int durationInSecs, int bitrate, int channels, int size,
                    int mtime, int ctime, int coverLevel);
    void onGetCue(String cuePath, String filePath);
    void onGetPls(String plsPath, String plsData);
    /**
     * Asked for each file whether its track should be processed, given its uri, name and
     * modification time.
     */
    boolean needToProcessTrack(String uri, String fileName, int modificationTime);
}
