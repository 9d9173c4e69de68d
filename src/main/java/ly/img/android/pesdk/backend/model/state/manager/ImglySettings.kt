/*
 * Base of settings objects whose delegated properties keep their values in shared lists, indexed
 * by registration order. Each ValueImp registers when it is created and takes the next index. A
 * settings object built from a Parcel first reads all stored values into restored; each property
 * with a type then takes the next of those values instead of its default, so writer and reader
 * must declare their properties in the same order. clone copies the value list and drops the
 * callbacks, and writeToParcel writes only the values that have a type.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.LicenseServer
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The base of all settings. The values of the [ValueImp] properties are kept here, in declaration order,
 * so that a clone and a parcel carry them.
 */
abstract class ImglySettings : StateObservable, Parcelable, Cloneable {
    /**
     * A var because clone gives the copy a value list of its own.
     */
    private var values = ArrayList<Any?>()
    private val strategies = ArrayList<RevertStrategy>()
    /**
     * True where the value has a type and so goes into the parcel.
     */
    private val parcelled = ArrayList<Boolean>()
    private var restored: ArrayList<Any?>? = null

    constructor()

    constructor(parcel: Parcel) {
        // Read before any property registers, because the superclass constructor runs before the
        // subclass property initialisers.
        restored = ArrayList<Any?>().also { list ->
            repeat(parcel.readInt()) { list.add(parcel.readValue(javaClass.classLoader)) }
        }
    }

    /**
     * Writes every value with a type, in declaration order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Example: with values a, b and c, where only a and c have a type, the parcel gets the
        // count 2, then a, then c.
        val written = values.filterIndexed { index, _ -> parcelled[index] }
        dest.writeInt(written.size)
        written.forEach { dest.writeValue(it) }
    }

    override fun describeContents() = 0

    /**
     * An independent copy without callbacks; values with [RevertStrategy.CLONE_REVERT] are copied.
     */
    override fun clone(): Any = (super.clone() as ImglySettings).also { copy ->
        copy.callbacks = CopyOnWriteArrayList()
        // Only values gets a new list; strategies and parcelled stay shared with the original.
        copy.values = ArrayList(values.mapIndexed { index, value ->
            if (strategies[index] == RevertStrategy.CLONE_REVERT && value is Parcelable) copyOf(value) else value
        })
    }

    /**
     * Copies the value through a Parcel round trip: write it, rewind, and read it back with the
     * value's class loader; the parcel is recycled even when reading throws.
     */
    private fun copyOf(value: Parcelable): Any? {
        val parcel = Parcel.obtain()
        try {
            parcel.writeValue(value)
            parcel.setDataPosition(0)
            return parcel.readValue(value.javaClass.classLoader)
        } finally {
            parcel.recycle()
        }
    }

    fun getSettingsHandler(): StateHandler? = boundHandler

    fun hasFeature(feature: Feature) = LicenseServer.grants(feature)

    abstract val isSingleton: Boolean

    abstract fun isAllowedWithLicensed(): Boolean

    abstract fun hasNonDefaults(): Boolean

    private fun register(default: Any?, type: Class<*>?, strategy: RevertStrategy): Int {
        val restoredValues = restored
        // Counts the typed properties registered so far, so the nth typed property takes the nth
        // restored value; when the parcel holds fewer values, the default is used.
        val restoredIndex = parcelled.count { it }
        val value = if (type != null && restoredValues != null && restoredIndex < restoredValues.size) restoredValues[restoredIndex] else default
        values.add(value)
        strategies.add(strategy)
        parcelled.add(type != null)
        return values.size - 1
    }

    /**
     * A settings property: setting a new value stores it in the owner and dispatches each of [events] on it.
     * A null [type] keeps the value out of the parcel.
     */
    @Suppress("UNUSED_PARAMETER")
    class ValueImp<T>(
        owner: ImglySettings, default: T, type: Class<*>?, strategy: RevertStrategy, flag: Boolean, private val events: Array<String>,
        p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?
    ) : ReadWriteProperty<ImglySettings, T> {
        /**
         * The index is taken when the delegate is created, so the order of declaration fixes it.
         */
        private val index = owner.register(default, type, strategy)

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: ImglySettings, property: KProperty<*>) = thisRef.values[index] as T

        override fun setValue(thisRef: ImglySettings, property: KProperty<*>, value: T) {
            // A value equal to the stored one dispatches nothing, so events fire only on a change
            // as judged by equals.
            if (thisRef.values[index] == value) return
            thisRef.values[index] = value
            // Events go out after the value is stored, so callbacks read the new value.
            events.forEach { thisRef.dispatchEvent(it) }
        }
    }
}
