/*
 * Lets objects form a singly linked chain, so that one recycle call walks the whole chain.
 */
package ly.img.android.pesdk.backend.model.chunk

/**
 * An object that can be handed back after use. Objects can be chained by [alsoRecyclable],
 * so that one [recycle] call releases the whole chain.
 */
interface Recyclable {
    var alsoRecyclable: Recyclable?

    fun recycle()
}

/**
 * Recycles the chain behind this object and detaches it.
 */
internal fun Recyclable.recycleChain() {
    val next = alsoRecyclable
    // Cleared first, so this object no longer points into the chain it is releasing.
    alsoRecyclable = null
    next?.recycle()
}
