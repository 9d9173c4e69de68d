package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A request to draw a region of the target: [transformation] maps the image onto the target,
 * [region] is the part of the target to draw.
 */
class Requested(val region: MultiRect, val transformation: Transformation, val isPreviewMode: Boolean)
