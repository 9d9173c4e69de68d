/*
 * Backs a read-only property with a value made on first read and made again on demand.
 */
package ly.img.android.pesdk.utils

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A read-only delegate whose value is made by [init] on the first read, and made again on any read
 * where [isInvalid] says the current value is invalid.
 */
class SingletonReference<T>(private val isInvalid: (T) -> Boolean, private val init: () -> T) : ReadOnlyProperty<Any?, T> {
    /**
     * UNSET marks that no value exists yet, so a null from init counts as a stored value and is
     * passed to isInvalid.
     */
    private var value: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val current = value
        if (current === UNSET || isInvalid(current as T)) value = init()
        return value as T
    }

    private object UNSET
}
