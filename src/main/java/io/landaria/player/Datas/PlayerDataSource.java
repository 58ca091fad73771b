/*
 * Read access to the current track's title, artist, album, path, position and playing flag, plus
 * an RxJava title stream and a state setter.
 */
package io.landaria.player.Datas;

import io.landaria.player.Datas.states.AbsState;

public interface PlayerDataSource extends DataMarker {
    String getTitle();

    io.reactivex.Observable<String> observeTitle();

    String getArtist();

    String getAlbum();

    int getPosition();

    String getPath();

    boolean isPlaying();

    void setState(AbsState<?> state);
}
