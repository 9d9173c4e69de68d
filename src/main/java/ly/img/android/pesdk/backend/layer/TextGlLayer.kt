package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.orthogonalDistanceTo
import java.util.concurrent.locks.ReentrantLock

/**
 * Layer that renders a text sticker.
 * For the preview the text is drawn into a cached texture, on export it is drawn directly into every chunk.
 * The preview cache is limited to 2048px * 2048px.
 */
@SuppressLint("ViewConstructor")
open class TextGlLayer(
        stateHandler: StateHandler,
        internal val settings: TextLayerSettings
) : GlLayer(stateHandler), EventListenerInterface {

    companion object {
        /**
         * The color of the area outside the visible crop region
         */
        @JvmField
        var OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255f, 24f / 255f, 24f / 255f, 1f)

        /**
         * The range [in dp] between two elements to force snapping
         */
        @JvmField
        var SNAP_RANGE_IN_DP = 10f

        /**
         * Add padding to the top of the image
         */
        @JvmField
        var SNAP_PADDING_TOP = 0.05f
        /**
         * Add padding to the left of the image
         */
        @JvmField
        var SNAP_PADDING_LEFT = 0.05f
        /**
         * Add padding to the right of the image
         */
        @JvmField
        var SNAP_PADDING_RIGHT = 0.05f
        /**
         * Add padding to the bottom of the image
         */
        @JvmField
        var SNAP_PADDING_BOTTOM = 0.05f

        /**
         * Snap to the vertical central line
         */
        @JvmField
        var SNAP_TO_VERTICAL_CENTER = true
        /**
         * Snap to the horizontal central line
         */
        @JvmField
        var SNAP_TO_HORIZONTAL_CENTER = true

        /**
         * Snapping rotation transformations by 90°
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)

        /**
         * Snapping rotation transformations by 45°
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)

        /**
         * Snap to this rotation degrees of sticker Rotation.
         * This list must be sorted!
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45

        /**
         * Switch to override if the text bounding box auto fit to text or not.
         */
        @JvmField
        var BOUNDING_BOX_WIDTH_AUTO_FIT = true

        /**
         * Allows drawing system emoji inside the text.
         * Emoji are drawn into a separate bitmap with a quarter of the resolution.
         */
        @JvmField
        @Deprecated("It is highly recommended not to use this option because emoji are device specific, pixelated, and have a long render time.")
        var ALLOW_SYSTEM_EMOJI = false

        /**
         * Upper bound for the preview cache edge, in pixels.
         */
        internal const val MAXIMUM_TEXTURE_SIZE = 2048
        /**
         * Lower bound for the cache edge, and the size change needed to trigger a reload.
         */
        private const val CACHE_THRESHOLD = 128

    }

    private val transformSettings by stateHandlerResolve<TransformSettings>()
    private val loadState by stateHandlerResolve<LoadState>()


    /**
     * Unique id of the render task of this layer.
     */
    private val renderTaskID = "TextRenderer" + System.identityHashCode(this)


    /**
     * To store calculations
     */
    private var formatPos = TransformedVector()
    /**
     * To store calculations what a touch snapshot of the position when it started
     */
    private var startPos = TransformedVector()
    /**
     * To store calculations what a touch snapshot of the position when it started
     */
    private var startAdjustWidth = TransformedVector()

    private var startFixedCenterPointX = 0f
    private var startFixedCenterPointY = 0f

    private var isMotionToAdjustBoundingBox = false
    private var isMotionWithFixedCenterPoint = false

    private var imageDataIsInvalid = true

    /**
     * The source image size of the image
     */
    private val imageSize: ImageSize by SingletonReference({ imageDataIsInvalid || it.isZero }) {
        // The flag is cleared when the size is read. The value is read again only after
        // setImageRect invalidates it, or while the cached size is zero.
        imageDataIsInvalid = false
        loadState.sourceSize
    }

    /**
     * This switch will be true after all initial info is procured.
     */
    private var isInitialInfoLoaded = false

    internal var isInitialTextureRendered = false

    /**
     * The cache rendering size requested from the main thread. Not thread safe!
     */
    internal var neededCacheSize = intArrayOf(0, 0)

    /**
     * Zero means no cache has been requested yet.
     */
    private var lastRequestedCacheSize = intArrayOf(0, 0)
    /**
     * This is a switch that the renderTask can set this to true to force to reload the the cache
     * again after the update is finished.
     */
    @Volatile
    private var wantRefresh = false
    /**
     * True while a cache reload is requested and not yet finished.
     */
    @Volatile
    internal var isCacheLoading = false

    /**
     * This is used to render the text to a bitmap
     */
    internal val textDrawer = TextInBoundsDrawer()

    /**
     * The internal switch to switch the rendering parts to allow Emoji
     */
    private var renderEmoji = false

    /**
     * The paint that is used to render the background to the text
     */
    private val backgroundPaint = Paint()

    /**
     * The UI component that makes the bounding box with its handles
     */
    private val boundingBoxUIElement = AdjustableBoundingBoxUIElement()

    /**
     * The helper class that renders the snapping lines
     */
    private val snappingHelper = SnappingHelper(
            SNAP_RANGE_IN_DP, SNAP_PADDING_LEFT, SNAP_PADDING_TOP,
            SNAP_PADDING_RIGHT, SNAP_PADDING_BOTTOM,
            SNAP_TO_HORIZONTAL_CENTER, SNAP_TO_VERTICAL_CENTER,
            SORTED_ROTATION_SNAP_POINTS, stateHandler)


    /**
     * The lazy initialised bitmap and the canvas over which we render the text to
     */
    internal val glTexture by SetupInit(TextGlLayerGlTexture)

    /**
     * This is used to render the final image to the screen and or render target
     */
    private val glLayerRect by SetupInit { GlLayerRect() }

    /**
     * The shader program the draw the text image to the render target.
     */
    private val glProgramSticker by SetupInit { GlProgramStickerDraw() }

    /**
     * Held for a whole cache draw.
     */
    internal val loadPictureCacheTaskLock = ReentrantLock()

    /**
     * The task that draws the text into the cache texture in the size of [neededCacheSize].
     * Refresh the texture with [refreshTexture].
     */
    private val loadPictureCacheTask: ThreadUtils.ReplaceThreadRunnable = object : ThreadUtils.ReplaceThreadRunnable(
            renderTaskID + System.identityHashCode(null)) {
        // Runs on a worker thread, or on the caller when sync. The lock keeps two runs from
        // drawing into the shared texture at once.
        override fun run() {
            loadPictureCacheTaskLock.lock()
            try {
                val workerSafe = textDrawer.workerSafe
                // The texture is resized before locking so the canvas has exactly the requested
                // cache size.
                glTexture.setSize(neededCacheSize[0], neededCacheSize[1])
                val canvas = glTexture.lockCanvas()
                if (canvas != null) {
                    try {
                        // The texture is reused between runs, so it is cleared to transparent;
                        // otherwise old text would show through.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                        // Scale the real text bounds to the requested cache size
                        val realBounds = workerSafe.obtainRealRectWithBounds()
                        // Maps text bounds onto the cache bitmap. Bounds of 500 × 100 drawn into a
                        // 1000 × 200 cache give a scale of 2 on both axes.
                        canvas.scale(neededCacheSize[0] / realBounds.width(), neededCacheSize[1] / realBounds.height())
                        realBounds.recycle()

                        drawText(canvas, settings.stickerConfig, workerSafe)
                    } finally {
                        glTexture.unlock()
                    }
                    // Set only when a canvas was obtained. Preview drawing waits for this flag.
                    isInitialTextureRendered = true
                }
            } finally {
                loadPictureCacheTaskLock.unlock()
            }
            // isCacheLoading is cleared only after the lock is released and before the main-thread
            // callback, so a refresh replayed there can start a new load.
            isCacheLoading = false
            afterTextureUpdated()
        }
    }

    private val cacheRenderTask = TextGlLayerReplaceRunnable(renderTaskID, this)

    /**
     * This will be triggered on the UI thread to render the layer
     */
    internal val afterTextureUpdated: ThreadUtils.MainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        @MainThread
        override fun run() {
            render()
            // A refresh requested while the cache task ran is replayed here once, so any number of
            // requests during one load collapse into a single reload.
            if (wantRefresh) {
                wantRefresh = false
                refreshTexture()
            }
        }
    }

    /**
     * This is used when the cache has to check for maybe new cached size.
     */
    private val requestCacheReloading: ThreadUtils.MainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        @MainThread
        override fun run() {
            // Posted after each preview frame. The main thread recomputes the on-screen size and
            // reloads only past the threshold.
            loadBitmapCache()
        }
    }

    private val loadExternalFont: ThreadUtils.SequencedThreadRunnable = object : ThreadUtils.SequencedThreadRunnable(
            "FontLoader_" + System.identityHashCode(this@TextGlLayer) + System.identityHashCode(null)) {
        override fun run() {
            // Resolving the typeface may load a font file, so it is done off the main thread.
            settings.stickerConfig.typeface
        }
    }

    init {
        willDrawUi = true

        // Resolves the typeface early on its own thread, so init does not wait on a font file.
        loadExternalFont()
    }

    /**
     * The padding that will be add to the width and height of the textWidth
     */
    @get:MainThread
    private val textPadding: Float
        get() = textDrawer.lineHeight / 5

    @get:MainThread
    private val config: TextStickerConfig
        get() = settings.stickerConfig

    /**
     * Obtain a new vector that maps the real size of the source to the sticker coordinates
     * for the current state.
     *
     * @param transformation The transformation to take into account.
     */
    open fun obtainSpriteVector(transformation: Transformation?): TransformedVector = TransformedVector.obtain().also {
        // We needs the size of the image and screen to transform between them
        it.updateTransformation(transformation, imageSize.width, imageSize.height)

        // This maps the relative position to real pixel.
        it.setRelativeSource(settings.getStickerX(), settings.getStickerY(), settings.stickerWidth, settings.getStickerTextSize(), settings.getStickerRotation())
    }

    /**
     * This method will obtain the real bounds of the text and its background
     */
    private fun obtainRealBounds(): MultiRect {
        /*
         * Off the UI thread only the worker safe state of the drawer is read.
         */
        return if (ThreadUtils.thisIsUiThread()) {
            // The UI thread reads the drawer's live layout; other threads read the worker-safe
            // copy, which pushStateToWorker updates.
            textDrawer.getRealBounds(MultiRect.obtain())
        } else {
            textDrawer.workerSafe.getRealBounds(MultiRect.obtain())
        }
    }

    /**
     * Get the rect that represents the relative destination rect,
     * centered on 0,0 and scaled to the sprite size.
     *
     * @param transformation to use, that transforms the given position to the destination
     * @return the sticker destination rect centered on 0,0 with the scale to real pixel
     */
    @AnyThread
    open fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
        val vector = obtainSpriteVector(transformation)

        /*
         * This value will turn a real distance in the screen to a relative distance that fits the net scale.
         */
        val scale = vector.sourceHeight / 1000f

        val drawRect = obtainRealBounds()
        // Shifting by half of right and bottom centers bounds that start at 0,0. For example,
        // 0..800 × 0..200 becomes -400..400 × -100..100.
        drawRect.offset(-drawRect.right / 2, -drawRect.bottom / 2)

        /*
         * Make sure the box is big enough by adding the padding.
         */
        drawRect.addMargin(textPadding)

        /*
         * This scaled the relative length units from the bounds to this net scale.
         */
        drawRect.scaleSize(scale)
        vector.recycle()

        // The returned rect is the one obtained in obtainRealBounds; the caller must recycle it.
        return drawRect
    }

    /**
     * This method give the the absolute rect of the text on the screen.
     * It is used to position the ui elements.
     *
     * @param withRotation If the rotation of the sticker should be included, or not
     * @return The obtained MultiRect with the screen bounds
     */
    @AnyThread
    open fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        // This is the object that maps the real positions from the source to the destination on the Screen
        val vector = obtainSpriteVector(imageToScreenUITransformation)

        val rect = obtainRealBounds()

        val screenScale = vector.destinationHeight / 1000f

        // We center the bounds around 0,0.
        rect.offset(-rect.right / 2, -rect.bottom / 2)

        // We add the padding
        rect.addMargin(textPadding)

        // Because the vector is now on screen (see first line of method) we need to scale it to the screen.
        rect.scaleSize(screenScale)

        // Now we can put it back to the Center
        rect.offset(-rect.centerX(), -rect.centerY())


        // This is the matrix that maps from this layer to the screen
        val mat = Transformation.obtain()
        // Order matters: translate, then mirror and rotate around the sprite position, so the flip
        // stays about the sprite center.
        mat.postTranslate(vector.destinationPositionX, vector.destinationPositionY)

        // The flip comes before the rotation, so the sprite is mirrored about its own axis.
        if (settings.isHorizontalFlipped) {
            mat.postScale(-1f, 1f, vector.destinationPositionX, vector.destinationPositionY)
        }

        // We have to rotate the destination rect
        if (withRotation) {
            mat.postRotate(vector.destinationRotation, vector.destinationPositionX, vector.destinationPositionY)
        }

        // And it on the ScreenRect
        mat.mapRect(rect)
        mat.recycle()
        vector.recycle()
        return rect
    }

    /**
     * Creates a [Transformation] that maps from
     * Text image/pixel position to Sprite world position
     *
     * @return the Transformation
     */
    @AnyThread
    open fun obtainSpriteMatrix(): Transformation {
        // This is the object that maps the real positions from the source to the destination
        val vector = obtainSpriteVector(null)

        // The caller must recycle the returned transformation.
        return Transformation.obtain().also {
            // We have to rotate the destination rect
            it.postTranslate(vector.sourcePositionX, vector.sourcePositionY)

            if (settings.isHorizontalFlipped) {
                it.postScale(-1f, 1f, vector.sourcePositionX, vector.sourcePositionY)
            }

            it.postRotate(vector.sourceRotation, vector.sourcePositionX, vector.sourcePositionY)

            vector.recycle()
        }
    }

    @MainThread
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    @MainThread
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        // The snapping guides and bounding box are shown only in edit mode.
        if (!settings.isInEditMode) return
        val recycler = RecyclerMark.obtain()

        val withOutRotation = obtainSpriteScreenBounds(false)
        // Each obtained object is chained to the recycler, so one recycle call releases all of
        // them.
        recycler.last.alsoRecyclable = withOutRotation
        recycler.last = withOutRotation
        val withRotation = obtainSpriteScreenBounds(true)
        recycler.last.alsoRecyclable = withRotation
        recycler.last = withRotation
        val vector = obtainSpriteVector(imageToScreenUITransformation)
        recycler.last.alsoRecyclable = vector
        recycler.last = vector

        val visibleImageScreenRect = showState.obtainVisibleImageRegion()
        recycler.last.alsoRecyclable = visibleImageScreenRect
        recycler.last = visibleImageScreenRect

        // The guides are drawn before the bounding box, so the box stays on top.
        snappingHelper.drawSnappingGuides(canvas, vector, withOutRotation, withRotation, visibleImageScreenRect)
        recycler.recycle()
        updateUIElements()
        boundingBoxUIElement.draw(canvas)
    }


    /**
     * Updates position, rotation and size of the bounding box UI element.
     */
    private fun updateUIElements() {
        val screenVector = TransformedVector.obtain()
        screenVector.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
        screenVector.setRelativeSource(settings.getStickerX(), settings.getStickerY(), settings.stickerWidth, settings.getStickerTextSize(), settings.getStickerRotation())

        boundingBoxUIElement.setWorldTransformation(imageToScreenUITransformation)
        boundingBoxUIElement.setPos(screenVector.sourcePositionX, screenVector.sourcePositionY)
        boundingBoxUIElement.setRotation(screenVector.sourceRotation)

        val destinationRect = obtainSpriteDestinationRect(imageToScreenUITransformation)

        boundingBoxUIElement.setSize(destinationRect.width(), destinationRect.height())
        destinationRect.recycle()

        screenVector.recycle()
    }

    @MainThread
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)

        settings.addCallback(this)
    }

    @MainThread
    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)

        settings.removeCallback(this)
    }

    /**
     * Set a new image state.
     *
     * @param rect The state of the image.
     */
    @MainThread
    override fun setImageRect(rect: Rect) {
        // The next read of imageSize reloads the source size, because the image may have changed.
        imageToScreenUITransformation = showState.obtainWorldTransformation()
        imageDataIsInvalid = true

        init()
    }

    /**
     * Applies the layer settings to the drawer and sets the width or the initial position
     */
    @MainThread
    private fun init() {
        val stickerConfig = settings.stickerConfig
        val text = stickerConfig.text
        val paint = textDrawer.paint
        paint.typeface = stickerConfig.typeface
        paint.textAlign = stickerConfig.align

        textDrawer.setText(text, ignoreWidth = false, paint)

        // Emoji are rendered only when the switch is on and the text contains emoji.
        renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(text)


        // A sticker with a stored position keeps it; only new stickers are placed and fitted.
        if (settings.hasInitialPosition()) {
            updateDrawerWidth()
        } else {
            setInitialPosition()
        }
        // The layout is pushed to the worker copy before refreshTexture, because the cache task
        // and export read only that copy.
        textDrawer.pushStateToWorker()
        refreshTexture()
        // This flag gates refreshTexture and glSetup, and it is set only here.
        isInitialInfoLoaded = true
        render()
    }

    /**
     * This sets the initial scale and position of the sticker
     * in the center of the visible image region.
     */
    @MainThread
    protected open fun setInitialPosition() {
        val recycler = RecyclerMark.obtain()

        val vector = obtainSpriteVector(imageToScreenUITransformation)
        recycler.last.alsoRecyclable = vector
        recycler.last = vector

        val showingImageRect = showState.obtainVisibleImageRegion()
        recycler.last.alsoRecyclable = showingImageRect
        recycler.last = showingImageRect

        val cx = showingImageRect.centerX()
        val cy = showingImageRect.centerY()

        val w = showingImageRect.width
        val h = showingImageRect.height

        // 75% of the shorter visible edge as width, 5% as text height
        val fontSize = min(w, h) * .75f

        // A visible region of 1080 × 720 gives a width of 540 and a text height of 36.
        vector.setDestination(cx, cy, fontSize, min(w, h) * .05f, 0f)
        settings.setPosition(vector.relativeSourcePositionX, vector.relativeSourcePositionY,
                vector.sourceRotation, vector.relativeSourceHeightShortSide, vector.relativeSourceWidthShortSide)

        if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
            settings.flipHorizontal()
        }
        setFitSize()
        recycler.recycle()
    }

    /**
     * This keeps the sticker's horizontal flip equal to the image's.
     */
    fun onFlipImage(transformSettings: TransformSettings) {
        if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
            settings.flipHorizontal()
        }
    }

    /**
     * Update the width of the [textDrawer] by the UI settings
     */
    @MainThread
    fun updateDrawerWidth() {
        val vector = obtainSpriteVector(imageToScreenUITransformation)

        // Converts the sprite width into drawer units. A width of 300px at a height of 60px gives
        // 300 × 1000 / 60 = 5000 units.
        textDrawer.width = (vector.sourceWidth * 1000f / vector.sourceHeight).roundToInt()

        vector.recycle()
    }

    /**
     * This will set the width of the layer to the it smallest possible size and than
     * update the [textDrawer] size
     */
    @MainThread
    protected fun setFitSize() {
        val vector = obtainSpriteVector(imageToScreenUITransformation)
        formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

        val showingImageRect = showState.obtainVisibleImageRegion()
        val scale = vector.sourceHeight / 1000f
        // The visible image width, in drawer units, is the largest width allowed when fitting. The
        // fitted width is scaled back to pixels and stored as the radius.
        formatPos.setSourceRadius(textDrawer.resetBoundsToFitSize((showingImageRect.width / scale).roundToInt()) * scale)
        showingImageRect.recycle()

        settings.stickerWidth = formatPos.relativeSourceRadiusShortSide

        vector.recycle()
    }

    /**
     * Applies the current config to the drawer and triggers [loadBitmapCache].
     * If a refresh is already in progress, another refresh is done after it has finished.
     *
     * @param sync set this to true to load the texture directly on the calling thread.
     */
    @MainThread
    open fun refreshTexture(sync: Boolean = false) {
        // Before init the drawer holds no text, so nothing is refreshed.
        if (!isInitialInfoLoaded) {
            return
        }
        // An async refresh during a running load is only recorded in wantRefresh and replayed when
        // the load finishes. A sync refresh always runs at once.
        if (isCacheLoading && !sync) {
            wantRefresh = true
        } else {
            isCacheLoading = true
            // Zeroing the last requested size forces loadBitmapCache to redraw even if the
            // on-screen size has not changed.
            lastRequestedCacheSize[0] = 0
            lastRequestedCacheSize[1] = 0

            val paint = textDrawer.paint

            // Both comparisons must happen before the paint and text are replaced, or a change
            // would never be detected.
            val bySetHasChangedFont = paint.typeface != config.typeface
            val useDifferentText = textDrawer.text != config.text
            if (useDifferentText) {
                renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(config.text)
            }

            paint.textAlign = config.align

            if (!bySetHasChangedFont && !useDifferentText) {
                // A negative stickerWidth means no width has been set yet, so the box is fitted to
                // the text.
                if (settings.stickerWidth < 0) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            } else {
                paint.typeface = config.typeface
                textDrawer.invalidate(BOUNDING_BOX_WIDTH_AUTO_FIT)
                textDrawer.setText(config.text, BOUNDING_BOX_WIDTH_AUTO_FIT)
                if (BOUNDING_BOX_WIDTH_AUTO_FIT) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            }
            // Same rule: the worker copy must hold the new layout before loadBitmapCache starts
            // the task that reads it.
            textDrawer.pushStateToWorker()

            loadBitmapCache(sync)
            render()
        }
    }


    /**
     * Load the text texture in the size of the sprite on the screen.
     *
     * The sync param make sure the process call from the UI thread blocks until the texture has been loaded
     */
    @MainThread
    open fun loadBitmapCache(sync: Boolean = false) {
        // Every path that does not start the cache task clears isCacheLoading; otherwise
        // refreshTexture would keep setting wantRefresh and never start another load.
        if (sync || isSetupDone()) {
            if (isHeadlessRenderer()) {
                isCacheLoading = false // skip anyhow
            } else {
                val destinationRect = obtainSpriteDestinationRect(imageToScreenUITransformation)
                loadBitmapCache(destinationRect.width.roundToInt(), destinationRect.height.roundToInt(), sync)
                destinationRect.recycle()
            }
        } else {
            isCacheLoading = false
        }
    }


    /**
     * Requests a reloading of the cache bitmap if the size changed by more than [CACHE_THRESHOLD].
     * The size is clamped between [CACHE_THRESHOLD] and [MAXIMUM_TEXTURE_SIZE].
     *
     * The sync param make sure the process call from the UI thread blocks until the texture has been loaded
     */
    @SuppressLint("WrongThread")
    @MainThread
    open fun loadBitmapCache(width: Int, height: Int, sync: Boolean = false) {
        if ((sync || isSetupDone()) && !isHeadlessRenderer()) {
            // The cache edge stays between 128 and 2048. A request of 60 becomes 128, and 3000
            // becomes 2048.
            val newWidth = width.clamp(CACHE_THRESHOLD, MAXIMUM_TEXTURE_SIZE)
            val newHeight = height.clamp(CACHE_THRESHOLD, MAXIMUM_TEXTURE_SIZE)

            // A stored size of zero means "no valid cache", so the next request always reloads
            // regardless of the threshold.
            val zeroSize = lastRequestedCacheSize[0] == 0 || lastRequestedCacheSize[1] == 0

            // The raw requested size is compared with the stored clamped size. A reload happens
            // only when either edge moves by more than CACHE_THRESHOLD: with 300 stored, 400 keeps
            // the cache and 450 reloads it.
            val widthOverflow = CACHE_THRESHOLD < Math.abs(width - lastRequestedCacheSize[0])
            val heightOverflow = CACHE_THRESHOLD < Math.abs(height - lastRequestedCacheSize[1])

            if (zeroSize || widthOverflow || heightOverflow) {
                lastRequestedCacheSize[0] = newWidth
                lastRequestedCacheSize[1] = newHeight

                neededCacheSize[0] = newWidth
                neededCacheSize[1] = newHeight
                if (sync) {
                    // In sync mode the task runs on the calling thread and returns after drawing.
                    // Otherwise it is handed to its worker thread.
                    cacheRenderTask.run()
                } else {
                    cacheRenderTask.invoke()
                }
            } else {
                isCacheLoading = false
            }
        }
    }


    /**
     * @suppress
     */
    @AnyThread
    override fun isRelativeToCrop(): Boolean = false


    /**
     * @suppress
     */
    @WorkerThread
    override fun glSetup(): Boolean {
        // Setup is refused until init has applied the settings to the drawer.
        if (!isInitialInfoLoaded) {
            return false
        }
        // We force the recreation of the bitmap:
        isCacheLoading = false
        // The reset forces the cache bitmap to be redrawn for the new GL setup.
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0
        return true
    }

    /**
     * @suppress
     */
    @WorkerThread
    override fun afterGlSetupDone() {
        // Refreshes the texture on the main thread and waits for it
        ThreadUtils.syncWithMainThread { refreshTexture(true) }
    }

    /**
     * @suppress
     */
    override fun onRebound() {
        super.onRebound()
        // After a rebound the cache is treated as missing so the next request redraws it.
        isCacheLoading = false
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0
        render()
    }

    /**
     * @suppress
     */
    @WorkerThread
    protected override fun onDrawLayer(requested: Requested) {
        val recycler = RecyclerMark.obtain()
        // A headless renderer always takes the export path, drawing text per chunk.
        val isPreviewDraw = requested.isPreviewMode && !isHeadlessRenderer()

        val requestedTransformation = requested.transformation
        val renderRegion = requested.region

        /*
         * This is the destination position on the target.
         * It is "centered" means at the destination 0,0 is pixel @imageSize.width/2, @imageSize.height/2
         */
        val relativeDestinationRect = obtainSpriteDestinationRect(requestedTransformation)
        recycler.last.alsoRecyclable = relativeDestinationRect
        recycler.last = relativeDestinationRect

        // Draw only if the preview texture is ready or if this is not a preview
        if (isInitialTextureRendered || !isPreviewDraw) run draw@{

            /*
             * This is the region (bounds) of the crop, used to mark the area outside of it.
             */
            val fitCropRegion = transformSettings.obtainFitRect(requestedTransformation)
            recycler.last.alsoRecyclable = fitCropRegion
            recycler.last = fitCropRegion


            /*
             *  Obtain the transformation that maps this image to its position on the target.
             *  The bitmap is centered so It must be transformed to be in position.
             */
            val renderTransformation = obtainSpriteMatrix()
            recycler.last.alsoRecyclable = renderTransformation
            recycler.last = renderTransformation

            /*
             * We transform the sticker inside the screen (for preview) or target (export) pixels.
             */
            renderTransformation.postConcat(requestedTransformation)

            if (isPreviewDraw) {
                /*
                 * It will prepare the image rect for rendering anyhow
                 */
                glLayerRect.setShape(relativeDestinationRect, renderTransformation, renderRegion)

                /*
                 * Defines what is the default Texture.
                 */
                glLayerRect.setBackgroundTexture(relativeDestinationRect, renderTransformation, fitCropRegion)

                // Each preview draw asks the main thread to check whether the sprite's screen size
                // changed enough to need a new cache.
                requestCacheReloading()
            } else {
                /*
                 * Export
                 */
                val workerSafe = textDrawer.workerSafe.update()
                // On export the quad covers the whole chunk, and the text is drawn into a
                // chunk-sized bitmap in chunk pixels.
                glLayerRect.setShape(renderRegion, null, renderRegion)

                /*
                 * Defines what is the default Texture.
                 */
                glLayerRect.setBackgroundTexture(renderRegion, null, fitCropRegion)

                // in Clip Space
                val clipCords = floatArrayOf(
                        -1f, +1f,
                        -1f, -1f,
                        +1f, +1f,
                        +1f, -1f)

                val finalTextureCrop = floatArrayOf(
                        -1f, +1f,
                        -1f, -1f,
                        +1f, +1f,
                        +1f, -1f) // In clip Space

                val textureTransform = Transformation.obtainIn(recycler)

                /* We map the real bounds of the text to the destination rect of the sprite.
                 */
                val realBounds = workerSafe.obtainRealRectWithBounds()
                recycler.last.alsoRecyclable = realBounds
                recycler.last = realBounds

                /*
                 * Transforms from text pixels to the chunk pixels
                 */
                realBounds.offset(-realBounds.left, -realBounds.top)
                // getEdges overwrites both arrays. The text bounds, moved to the origin, are then
                // mapped corner to corner onto the sprite destination rect.
                realBounds.getEdges(clipCords)
                relativeDestinationRect.getEdges(finalTextureCrop)
                textureTransform.setToCordsMapping(clipCords, finalTextureCrop)
                textureTransform.postConcat(renderTransformation)
                // The target transformation is applied, then the chunk origin is moved to 0,0,
                // because the bitmap covers only this chunk.
                textureTransform.postTranslate(-renderRegion.left, -renderRegion.top)

                /*
                 * Only render if the chunk is bigger than 1px.
                 */
                if (renderRegion.width > 1 || renderRegion.height > 1) {
                    // Create Canvas and render the image to it.
                    glTexture.setSize(renderRegion.width.roundToInt(), renderRegion.height.roundToInt())
                    val canvas = glTexture.lockCanvas()
                    val textRendered = if (canvas == null) {
                        false
                    } else {
                        try {
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            canvas.setMatrix(textureTransform)
                            drawText(canvas, settings.stickerConfig, workerSafe)
                        } finally {
                            glTexture.unlock()
                        }
                        true
                    }

                    // Without a canvas nothing was drawn, so the chunk is marked incomplete and
                    // drawing is skipped.
                    if (!textRendered) {
                        flagAsIncomplete()
                        return@draw
                    }
                }
            }

            // The chunk's aspect ratio; 1920 × 1080 gives about 1.78.
            val lineAspect = renderRegion.width / renderRegion.height

            // This is the rect that determines the outside color
            val fRegionInSourceRegionX = fitCropRegion.centerX() / renderRegion.width
            // The crop center and size are given as fractions of the chunk size. A crop center x
            // of 960 in a 1920-wide chunk gives 0.5.
            val fRegionInSourceRegionY = fitCropRegion.centerY() / renderRegion.height

            val fRegionSourceWidth = fitCropRegion.width / renderRegion.width
            val fRegionSourceHeight = fitCropRegion.height / renderRegion.height


            // If the upload fails the frame is marked incomplete, and preview waits until the
            // cache is drawn again.
            if (!glTexture.updateTexture()) {
                // A new rendering will be requested.
                flagAsIncomplete()
                isInitialTextureRendered = false
            } else {
                // The program variant depends on whether the texture is an external texture.
                glProgramSticker.setProgramConfig(glTexture.isExternalTexture)

                // Enable the Program and set all uniforms
                glLayerRect.enable(glProgramSticker)

                glProgramSticker.setUniformImage(glTexture)
                glProgramSticker.setAndroidColorMatrix(settings.getColorMatrix())
                glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
                glProgramSticker.setUniformOutsideLineAspect(lineAspect)
                glProgramSticker.setUniformOutsideRangeRect(fRegionInSourceRegionX, fRegionInSourceRegionY,
                        fRegionSourceWidth, fRegionSourceHeight)

                // Finally draw the texture
                glLayerRect.draw()

                glLayerRect.disable()
            }
        }
        recycler.recycle()
    }


    /**
     * @suppress
     */
    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {
        val recycler = RecyclerMark.obtain()
        if (settings.isInEditMode) {
            updateUIElements()
            startPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            startAdjustWidth.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

            val spriteScreenRect = obtainSpriteScreenBounds()
            recycler.last.alsoRecyclable = spriteScreenRect
            recycler.last = spriteScreenRect

            val visibleImageScreenRect = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(recycler))

            if (event.isCheckpoint) {
                startPos.setRelativeSource(settings.getStickerX(), settings.getStickerY(), settings.stickerWidth, settings.getStickerTextSize(), settings.getStickerRotation())


                val touchedElement = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
                if (touchedElement != null && touchedElement.id == AdjustableBoundingBoxUIElement.ELEMENT_ADJUST) {
                    // Dragging the adjust handle changes only the width, around a fixed center.
                    isMotionToAdjustBoundingBox = true
                    isMotionWithFixedCenterPoint = true
                    boundingBoxUIElement.obtainLocalToWorldTransformedVector().also {
                        it.setSource(touchedElement.worldX, touchedElement.worldY)
                        startAdjustWidth.setDestination(it.destinationPositionX, it.destinationPositionY)
                        it.recycle()
                    }
                    // The drag starts from the current sticker width.
                    startAdjustWidth.relativeSourceRadiusShortSide = settings.stickerWidth
                } else {
                    isMotionToAdjustBoundingBox = false
                    // Edges keep the center fixed; any other touch moves the sticker freely.
                    isMotionWithFixedCenterPoint = touchedElement is EdgeUIElement
                }


                // fix center position from start of event
                if (isMotionWithFixedCenterPoint) {
                    startFixedCenterPointX = startPos.destinationPositionX
                    startFixedCenterPointY = startPos.destinationPositionY

                    // set helping point so that rotating around the image can be easier
                    event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                }

                // now stick around the destinationRotation axis
                val screenDelta = event.screenEvent.obtainTransformDifference().also {
                    recycler.last.alsoRecyclable = it
                    recycler.last = it
                }
                // The start position is converted into the snapping system so that later offsets
                // are measured from a snapped origin.
                startPos.setDestination(
                        snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, visibleImageScreenRect, spriteScreenRect),
                        snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, visibleImageScreenRect, spriteScreenRect),
                        rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, screenDelta.distance))

                snappingHelper.reset()
            } else if (event.isRelease) {

                snappingHelper.reset()

            } else {
                // fix center position during event
                if (isMotionWithFixedCenterPoint) {
                    // set helping point so that rotating around the image can be easier
                    event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                }

                if (isMotionToAdjustBoundingBox) {
                    val delta = event.screenEvent.obtainTransformDifference()
                    // The center stays fixed, so both sides move: a handle moved 30px outward adds
                    // 60px to the width.
                    val newRadius = startAdjustWidth.destinationRadius + 2f * delta.orthogonalDistanceTo(startAdjustWidth.destinationPositionX, startAdjustWidth.destinationPositionY)

                    // The box can never become narrower than one line of text.
                    val minTextHeight = textDrawer.lineHeight * startPos.sourceHeight / 1000f
                    formatPos.setDestinationRadius(newRadius.butMin(minTextHeight))
                    settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
                    delta.recycle()
                    updateDrawerWidth()
                } else {

                    // Update the startPos we calculate with initial info that we came from the startPos
                    formatPos.setDestination(startPos.destinationPositionX, startPos.destinationPositionY, startPos.destinationWidth, startPos.destinationHeight, startPos.destinationRotation)

                    /*
                     * The difference is in screen space, so it is applied to the destination of formatPos.
                     */
                    val delta = event.screenEvent.obtainTransformDifference().also {
                        recycler.last.alsoRecyclable = it
                        recycler.last = it
                    }
                    formatPos.also {
                        it.setDestinationPositionOffset(delta.xDiff, delta.yDiff)
                        it.destinationWidth = it.destinationWidth * delta.scale
                        it.destinationHeight = it.destinationHeight * delta.scale
                        // Rotation snapping applies with two pointers or a fixed center, where a
                        // rotation is possible.
                        it.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
                                it.destinationRotation + delta.angleDiff, delta.distance, event.pointerCount > 1 || isMotionWithFixedCenterPoint)
                    }

                    // This makes the sticker snap to the center lines.
                    formatPos.setDestinationPosition(
                            snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, visibleImageScreenRect, spriteScreenRect),
                            snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, visibleImageScreenRect, spriteScreenRect)
                    )

                    // This prevents to move the position outside the visible image.
                    formatPos.setDestinationPosition(
                            MathUtils.clamp(formatPos.destinationPositionX, visibleImageScreenRect.left, visibleImageScreenRect.right),
                            MathUtils.clamp(formatPos.destinationPositionY, visibleImageScreenRect.top, visibleImageScreenRect.bottom)
                    )
                    // Positions are stored relative to the image, so they survive changes of the
                    // screen transformation.
                    settings.setPosition(formatPos.relativeSourcePositionX, formatPos.relativeSourcePositionY,
                            formatPos.sourceRotation, formatPos.relativeSourceHeightShortSide, formatPos.relativeSourceWidthShortSide)

                    // When snapping shifted the sticker, the start position takes the same offset
                    // so later deltas continue from the snapped place.
                    if (snappingHelper.hasOffset()) {
                        // applied offset
                        startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
                    }
                }
            }
            render()

        }
        recycler.recycle()
    }

    /**
     * Returns true if the first pointer of the event hits the text bounds,
     * extended by a margin of 10dp.
     */
    @Deprecated("Use doRespondOnClick instead.", ReplaceWith("doRespondOnClick"))
    @MainThread
    open fun isInBitmap(event: TransformedMotionEvent): Boolean {
        return doRespondOnClick(event)
    }

    /**
     * Returns true if the first pointer of the event hits the text bounds,
     * extended by a margin of 10dp.
     */
    @MainThread
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        val recycler = RecyclerMark.obtain()

        // The rect is widened by 10dp so small texts stay easy to hit.
        val dest = obtainSpriteDestinationRect(imageToScreenUITransformation).also {
            // add a margin to the touch area
            it.addMargin(uiDensity * 10)
            recycler.last.alsoRecyclable = it
            recycler.last = it
        }

        // The hit test runs in sprite space: sprite matrix, then image-to-screen. Everything
        // obtained is recycled after the result is known.
        return event.isPositionHitting(0, dest, obtainSpriteMatrix().also {
            it.postConcat(imageToScreenUITransformation)
            recycler.last.alsoRecyclable = it
            recycler.last = it
        }).also {
            recycler.recycle()
        }
    }

    /**
     * Synchronized because the preview task and export both use backgroundPaint and the shared
     * text paint.
     */
    @WorkerThread
    @Synchronized
    open fun drawText(canvas: Canvas, config: TextStickerConfig, workerSafe: TextInBoundsDrawer.WorkerSafe) {
        val textPaint = workerSafe.paint

        backgroundPaint.color = config.backgroundColor

        val realBounds = workerSafe.obtainRealRectWithBounds()

        canvas.save()
        try {
            // Moves the text bounds to the origin so they line up with the bitmap's 0,0.
            canvas.translate(-realBounds.left, -realBounds.top)
            canvas.drawRect(realBounds, backgroundPaint)

            if (renderEmoji) {
                val scale = 4
                // Emoji are drawn at a quarter of the resolution: 800 × 200 bounds give a 200 × 50
                // bitmap.
                val bitmap = Bitmap.createBitmap((realBounds.width / scale).roundToInt(), (realBounds.height / scale).roundToInt(), Bitmap.Config.ARGB_8888)
                val emojiCanvas = Canvas(bitmap)

                emojiCanvas.save()
                emojiCanvas.scale(1f / scale, 1f / scale)
                emojiCanvas.translate(-realBounds.left, -realBounds.top)

                textPaint.color = Color.WHITE
                workerSafe.draw(emojiCanvas, true)

                // Cut the outlined text out of the emoji bitmap
                textPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                textPaint.style = Paint.Style.FILL_AND_STROKE
                // In text units; after the 1/4 scale this is a 2px stroke in the bitmap.
                textPaint.strokeWidth = scale.toFloat() * 2
                workerSafe.draw(emojiCanvas, false)

                // reset Paint
                textPaint.style = Paint.Style.FILL
                textPaint.xfermode = null
                emojiCanvas.restore()

                canvas.drawBitmap(bitmap, null, realBounds, emojiImagePaint)
            }
            // The bounds are not used after this point.
            realBounds.recycle()

            // The emoji pass left the paint white, so the configured color is set again.
            textPaint.color = config.color
            workerSafe.draw(canvas, false)
        } finally {
            canvas.restore()
        }
    }

    val emojiImagePaint = Paint().also {
        // Filtering smooths the quarter-resolution emoji bitmap when it is scaled up.
        it.isFilterBitmap = true
    }

    /**
     * @suppress
     */
    override fun onStateChangeEvent(event: String) {
        // Events are ignored until GL setup is done.
        if (isSetupDone()) {
            // Config, box and revert events change the layout and need a new cache; the rest only
            // need a redraw.
            when (event) {
                "TextLayerSettings.CONFIG" -> refreshTexture()
                "TextLayerSettings.BOUNDING_BOX" -> refreshTexture()
                "TextLayerSettings.COLOR_FILTER" -> render()
                "TextLayerSettings.PLACEMENT_INVALID" -> render()
                "TextLayerSettings.STATE_REVERTED" -> refreshTexture()
                "TextLayerSettings.EDIT_MODE" -> render()
                "TextLayerSettings.POSITION" -> render()
            }
        }
    }
}
