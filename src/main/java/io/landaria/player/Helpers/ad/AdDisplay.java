package io.landaria.player.Helpers.ad;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A full-screen ad: reports whether it is loaded, is shown with an optional continuation run after
 * it closes, and is released with destroy.
 */
public abstract class AdDisplay {

    public abstract void destroy();

    /**
     * Mask bit 1 sets funContinue to null; a non-null last argument always throws.
     */
    public static void show(AdDisplay obj, Function0 funContinue, int i, Object viewFactory) {
        if (viewFactory != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: show");
        if ((i & 1) != 0) funContinue = null;

        obj.show(funContinue);
    }

    public abstract void show(Function0<Unit> funContinue);

    public abstract boolean isLoaded();
}
