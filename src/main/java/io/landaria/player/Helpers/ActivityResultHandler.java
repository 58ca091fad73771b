/*
 * Hook that receives an activity result's request code, result code and Intent and answers with a
 * boolean.
 */
package io.landaria.player.Helpers;

import android.content.Intent;

public interface ActivityResultHandler {
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
