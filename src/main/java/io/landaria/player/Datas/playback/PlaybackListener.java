/*
 * Callback interface through which playback shows dialogs, reports license results, skip
 * availability, refresh requests, position and empty or error states, and is asked whether it can
 * play. It also receives ItemListener's item selection and dismissal.
 */
package io.landaria.player.Datas.playback;

import io.landaria.player.Datas.enums.ResolvedLicense;

import java.util.ArrayList;

public interface PlaybackListener extends ItemListener {
    void showDialog(int titleId, String text, boolean long_);
    void onLicenseResolved(ResolvedLicense license);
    void setFlags(Boolean canSkipToPrev, Boolean canSkipToNext);
    void onNeedToRefresh(boolean now, boolean showUi, Integer nextIndex, ArrayList<Integer> forDeletions);

    void updatePosition(int progress, int duration);

    void onEmpty();
    void onError();

    boolean canPlay();

    // Fills in the default (null) arguments of onNeedToRefresh according to the mask
    static final class PlaybackListenerDefaults {
        /**
         * Mask bit 4 replaces nextIndex with null and bit 8 replaces forDeletions with null before
         * forwarding, so i = 12 sends both as null. The two booleans pass through unchanged, and a
         * non-null viewFactory throws UnsupportedOperationException.
         */
        public static void onNeedToRefresh(PlaybackListener obj, boolean w0, boolean w1, Integer w2, ArrayList w3, int i, Object viewFactory) {
            if (viewFactory != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onNeedToRefresh");

            if ((i & 4) != 0) w2 = null;
            if ((i & 8) != 0) w3 = null;

            obj.onNeedToRefresh(w0, w1, w2, w3);
        }
    }
}
