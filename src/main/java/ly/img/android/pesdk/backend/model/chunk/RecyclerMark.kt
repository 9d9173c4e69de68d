/*
 * Keeps the head and tail of a Recyclable chain, so items are appended in constant time and
 * released together.
 */
package ly.img.android.pesdk.backend.model.chunk

/**
 * The head of a chain of [Recyclable]s: objects are appended at [last], and [recycle] releases all of them.
 */
class RecyclerMark private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    var last: Recyclable = this

    /**
     * Appends [item] to the chain, so that [recycle] releases it too.
     */
    fun <T : Recyclable> chain(item: T): T = item.also {
        last.alsoRecyclable = it
        last = it
    }

    override fun recycle() {
        // Reset first, so items chained after this recycle start again right behind the mark.
        last = this
        recycleChain()
    }

    companion object {
        @JvmStatic
        fun obtain() = RecyclerMark()
    }
}
