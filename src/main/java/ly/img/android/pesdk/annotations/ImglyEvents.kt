package ly.img.android.pesdk.annotations

/**
 * Marks an object that holds the event names of a state model.
 */
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents
