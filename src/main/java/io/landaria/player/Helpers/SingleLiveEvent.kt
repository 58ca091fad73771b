package io.landaria.player.Helpers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Live data that hands each new value to its observers only once.
 */
class SingleLiveEvent<T> : androidx.lifecycle.MutableLiveData<T>() {
    /**
     * Armed by every postValue or setValue call and disarmed by the first wrapped observer that sees it, so with
     * several observers only one receives each value.
     */
    private val fired = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, object : Observer<T> {
            override fun onChanged(o: T) {
                // Values arriving while the flag is already cleared, such as a replay on
                // re-subscription, are dropped.
                if (fired.compareAndSet(true, false))
                    observer.onChanged(o)
            }
        })
    }

    override fun postValue(o: T) {
        fired.set(true)
        super.postValue(o)
    }

    override fun setValue(o: T) {
        fired.set(true)
        super.setValue(o)
    }
}
