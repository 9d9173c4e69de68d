/*
 * Runs work either on named single-thread daemon executors or on the main looper. worker creates
 * one executor per name under a lock on the map and keeps it. Every runnable sharing a name
 * therefore shares one thread, and its runs happen in submission order. Daemon threads do not keep
 * the JVM alive.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean

object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val workers = HashMap<String, ExecutorService>()

    private fun worker(name: String) = synchronized(workers) {
        workers.getOrPut(name) { Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } } }
    }

    /**
     * Runs [run] on a worker thread of its own name. Calls made while a run is still waiting to start
     * collapse into that one run.
     */
    abstract class ReplaceThreadRunnable(private val name: String) : Runnable {
        private val isQueued = AtomicBoolean(false)

        operator fun invoke() {
            // The flag is cleared before run starts, so a call made during a run queues one more
            // run after it.
            if (isQueued.compareAndSet(false, true)) worker(name).execute {
                isQueued.set(false)
                run()
            }
        }
    }

    /**
     * Runs [run] on a background thread of its own name, one call after the other.
     */
    abstract class SequencedThreadRunnable(private val name: String) : Runnable {
        operator fun invoke() = worker(name).execute(this)
    }

    /**
     * Posts [run] to the main looper.
     */
    abstract class MainThreadRunnable : Runnable {
        operator fun invoke() {
            mainHandler.post(this)
        }
    }

    @JvmStatic
    fun thisIsUiThread() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Runs [block] on the main thread and waits for it; at once when called there.
     */
    @JvmStatic
    fun <T> syncWithMainThread(block: () -> T): T {
        if (thisIsUiThread()) return block()
        // get blocks the calling thread until the main looper has run the task; an exception from
        // block comes out wrapped in an ExecutionException.
        return FutureTask(block).also { mainHandler.post(it) }.get()
    }
}
