/*
 * Renders a set of charts in three passes: a GPU pass in draw, a DrawScope overlay in drawOverlay,
 * and composable content in drawContent. The three passes share one camera, and only draw sets its
 * projection. An event-loop dispatcher and a frame clock back a coroutine scope, so coroutines
 * launched in it advance only when draw pumps the loop with the frame time. create replaces the
 * scope and destroy stops the dispatcher and cancels the scope.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.util.lerp
import dev.romainguy.kotlin.math.Float2
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class WaveformApp : KrafiksApp<WaveformViewState>(),
    ComposeOverlay<WaveformViewState>,
    ComposableApp<WaveformViewState> {

    /**
     * Queued work runs only when draw calls runLoop, so the work is tied to rendered frames.
     */
    val dispatcher = EventLoopDispatcher()
    val frameClock = KrafiksFrameClock(dispatcher)
    /**
     * Coroutines launched here resume on the dispatcher's loop. A cancelled scope cannot launch
     * again, so create builds a fresh one.
     */
    var scope: CoroutineScope = CoroutineScope(frameClock + dispatcher)

    /**
     * The projection is reset by draw on every frame, so the size given at construction is not
     * relied on afterwards.
     */
    val camera = Camera(width, height)

    fun create() {
        scope = CoroutineScope(frameClock + dispatcher)
    }

    fun destroy() {
        dispatcher.stop()
        scope.cancel()
    }

    /**
     * The stored size feeds the zoom window in draw and the canvas fallback sizes for the grid.
     */
    override fun resize(width: Int, height: Int) {
        super.resize(width, height)
        this.width = width
        this.height = height
    }

    /**
     * Maps the colour vector's x, y, z and w onto the clear colour's r, g, b and a.
     */
    override fun beforeDraw(state: WaveformViewState) {
        state.backgroundColor.apply {
            clearColor.r = x
            clearColor.g = y
            clearColor.b = z
            clearColor.a = w
        }
    }

    override fun draw(state: WaveformViewState, renderer: Renderer, time: Long) {
        // The loop is pumped first, so coroutine updates for this frame time reach the state
        // before it is read below.
        dispatcher.runLoop(time)
        val scrollX = state.horizontalScrollState?.scrollPosition ?: 0f
        val scrollY = state.verticalScrollState?.scrollPosition ?: 0f
        val w = width.toFloat() / state.maxZoom
        val h = height.toFloat() / state.maxZoom
        val mousePos = state.zoomPosition

        // Interpolate the visible area between the unzoomed view and the max-zoom window centred on the zoom position
        val zoomedPos = Float2(scrollX + mousePos.x - w / 2, scrollY + mousePos.y - h / 2)
        // With width 800 and maxZoom 4, w is 200. A zoom of 0.5 then gives a view 500 wide. Zoom 0
        // shows the whole view at the scroll offset, and zoom 1 shows the 200-wide window centred
        // on the zoom position.
        val viewWidth = lerp(width.toFloat(), w, state.zoom)
        val viewHeight = lerp(height.toFloat(), h, state.zoom)
        val viewPos = lerp(Float2(scrollX, scrollY), zoomedPos, state.zoom)
        camera.setPixelOrtho(viewWidth, viewHeight, viewPos, true)
        // Grids are drawn only for visible waveforms that have a non-null grid. They come before
        // every waveform, so traces draw on top.
        state.charts.filterIsInstance<Waveform>().forEach {
            if (it.visible) it.grid?.let { _ ->
                it.drawGrid(camera, renderer)
            }
        }
        state.singleGrid?.let {
            // The shared grid spans the scrolled content size, or the app size when there is no
            // scroll state.
            val width = state.horizontalScrollState?.contentSize ?: this.width
            val height = state.verticalScrollState?.contentSize ?: this.height
            renderer.drawGrid(
                0f, 0f,
                width, height,
                it.divsXPx,
                it.thickness,
                it.colorMinor,
                it.colorMajor,
                0,
                Mat4x4.from(camera.vp)
            )
        }

        // Separate loops make every waveform draw before any GPU marker, so markers are never
        // covered by a later trace.
        state.charts.filterIsInstance<Waveform>().forEach {
            if (!it.visible) return@forEach
            it.drawWaveform(camera, renderer)
        }
        state.charts.filterIsInstance<Waveform>().forEach {
            if (!it.visible) return@forEach
            it.drawGpuMarkers(renderer, camera)
        }
    }

    override fun drawOverlay(state: WaveformViewState, canvas: DrawScope, textMeasurer: TextMeasurer) {
        state.charts.forEach {
            if (!it.visible) return@forEach
            if (it is Waveform) {
                // The clip is in screen pixels: the chart box minus the camera eye, clamped to the
                // canvas. The vertical extent runs from posY minus |sizeY| to posY plus |sizeY|.
                val left = MathUtils.max(it.posX + (it.graphOffsetX ?: 0f) - camera.eye.x, 0f)
                val top = MathUtils.max(it.posY - abs(it.sizeY) - camera.eye.y, 0f)
                val right = MathUtils.min(it.posX + it.sizeX - camera.eye.x, canvas.size.width)
                val bottom = MathUtils.min(it.posY + abs(it.sizeY) - camera.eye.y, canvas.size.height)
                canvas.clipRect(
                    left, top,
                    right, bottom,
                    ClipOp.Intersect
                ) {
                    // Shifting by minus the eye lets markers draw in content coordinates while the
                    // clip stays on screen.
                    translate(
                        left = -camera.eye.x,
                        top = -camera.eye.y
                    ) {
                        it.drawComposeMarkers(canvas, camera)
                    }
                }
            }
        }

        state.charts.filterIsInstance<Waveform>().forEach {
            if (!it.visible) return@forEach
            // With no arguments, clipRect clips to the whole canvas.
            canvas.clipRect {
                it.drawLegend(canvas, textMeasurer, camera)
                it.drawLegendY(canvas, textMeasurer, camera)
            }
        }

        state.charts.filterIsInstance<Waveform>().forEach {
            if (!it.visible) return@forEach
            canvas.clipRect {
                // Only the vertical offset subtracts the camera eye, so labels follow vertical
                // scrolling but stay fixed horizontally.
                drawLabel(
                    it, textMeasurer, canvas,
                    it.label?.topLeftOffsetX ?: 0f,
                    (it.label?.topLeftOffsetY ?: 0f) - camera.eye.y,
                )
            }
        }
    }

    @Composable
    override fun drawContent(state: WaveformViewState, scope: BoxWithConstraintsScope) {
        // Compose charts are placed with their top edge at posY, and pixel sizes are converted to
        // dp with the current density.
        state.charts.filterIsInstance<ComposeChart>().forEach {
            if (!it.visible) return@forEach
            with(LocalDensity.current) {
                Box(
                    modifier = Modifier
                        .offset(
                            x = it.posX.toDp(),
                            y = it.posY.toDp()
                        )
                        .size(
                            width = it.sizeX.toDp(),
                            height = abs(it.sizeY).toDp()
                        ),
                    contentAlignment = Alignment.TopStart
                ) { it.content(it) }
            }
        }
    }
}
