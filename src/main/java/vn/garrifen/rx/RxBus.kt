package vn.garrifen.rx

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's event bus: [publish] from any thread, [listen] for one event class and observe the
 * answer with a lifecycle owner. Events reach the listeners on the main thread, one by one.
 */
object RxBus {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Listener<*>>()

    private class Listener<T>(private val type: Class<T>) : LiveData<T>() {
        fun offer(event: Any) {
            if (type.isInstance(event)) value = type.cast(event)
        }

        override fun removeObserver(observer: Observer<in T>) {
            super.removeObserver(observer)
            if (!hasObservers()) listeners.remove(this)
        }
    }

    fun publish(event: Any) {
        main.post { listeners.forEach { it.offer(event) } }
    }

    fun <T> listen(type: Class<T>): LiveData<T> = Listener(type).also { listeners.add(it) }

    /** Drops every listener. */
    fun cancel() = listeners.clear()
}
