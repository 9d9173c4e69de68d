/*
 * Creates each state model class on its first request through the no-argument constructor, binds
 * it to this handler and returns the same instance on every later request; bind attaches settings
 * that were created elsewhere.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context

/**
 * Holds one instance of each state model and binds the settings to it.
 */
class StateHandler(val context: Context) {
    private val models = HashMap<Class<*>, StateObservable>()

    @Synchronized
    fun <T : StateObservable> getStateModel(clazz: Class<T>): T = clazz.cast(models.getOrPut(clazz) {
        clazz.getDeclaredConstructor().newInstance().also { it.boundHandler = this }
    })!!

    /**
     * Binds settings that the host created to this handler.
     */
    fun bind(settings: StateObservable) {
        settings.boundHandler = this
    }
}
