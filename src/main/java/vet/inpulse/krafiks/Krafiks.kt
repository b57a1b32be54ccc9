/*
 * Hosts a scene in a Compose Canvas and supplies the pieces a scene needs: a dispatcher and frame
 * clock, a pixel camera, and waveform charts. On every frame KrafiksView calls resize and
 * beforeDraw, fills the canvas with clearColor, and calls draw with a Renderer over the canvas and
 * the latest frame time. It then calls an optional overlay, and any composable content is laid
 * over the Canvas. EventLoopDispatcher only queues work; queued coroutines, and callers of
 * withFrameNanos on KrafiksFrameClock, run when its owner calls runLoop. Waveform turns samples
 * into world points, which Camera.vp maps to the canvas.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.*
import androidx.compose.ui.util.lerp
import dev.romainguy.kotlin.math.*
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.*
import kotlin.math.abs
import kotlinx.coroutines.*

class ClearColor(var r: Float, var g: Float, var b: Float, var a: Float)

abstract class KrafiksApp<T> {
    var width = 0
    var height = 0
    // Read on every frame by KrafiksView, which fills the whole canvas with it before draw; change
    // its components in place to change the background.
    val clearColor = ClearColor(0f, 0f, 0f, 1f)

    // Called before each frame with the canvas size truncated to Int, not only when the size
    // changes; the default does nothing, so width and height stay 0 unless an override sets them.
    open fun resize(width: Int, height: Int) {}
    abstract fun beforeDraw(state: T)
    abstract fun draw(state: T, renderer: Renderer, time: Long)
}

interface ComposeOverlay<T> {
    fun drawOverlay(state: T, canvas: DrawScope, textMeasurer: TextMeasurer)
}

interface ComposableApp<T> {
    @Composable
    fun drawContent(state: T, scope: BoxWithConstraintsScope)
}

@Composable
fun <T> KrafiksView(app: KrafiksApp<T>, state: T, modifier: Modifier = Modifier) {
    var frameTime by remember { mutableLongStateOf(0L) }
    // frameTime is read inside the Canvas draw block, so writing it each frame invalidates the
    // drawing and the Canvas redraws on every frame; the loop ends only when the effect leaves
    // composition.
    LaunchedEffect(Unit) { while (true) withFrameNanos { frameTime = it } }
    val textMeasurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            app.resize(size.width.toInt(), size.height.toInt())
            // beforeDraw runs ahead of the clear and draw, and the overlay runs after draw, so it
            // lands on top; drawContent is composed after the Canvas in the same box and so sits
            // above it.
            app.beforeDraw(state)
            app.clearColor.run { drawRect(Color(r, g, b, a)) }
            // A new Renderer wraps this frame's DrawScope each time.
            app.draw(state, Renderer(this), frameTime)
            (app as? ComposeOverlay<T>)?.drawOverlay(state, this, textMeasurer)
        }
        (app as? ComposableApp<T>)?.drawContent(state, this)
    }
}

/**
 * dispatch never runs a block; blocks from any thread wait in the queue until runLoop is called,
 * and then run on the calling thread.
 */
class EventLoopDispatcher : CoroutineDispatcher() {
    private val queue = ConcurrentLinkedQueue<Runnable>()
    val frameWaiters = ConcurrentLinkedQueue<CancellableContinuation<Long>>()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.add(block)
    }

    // A coroutine that asks for a frame while this one runs gets the next.
    fun runLoop(time: Long) {
        // Runs work queued since the last call first, so coroutines launched in between reach
        // withFrameNanos and count among this frame's waiters.
        while (true) (queue.poll() ?: break).run()
        // The waiter count is read before resuming. For a coroutine on this dispatcher, resume
        // only queues its continuation, so the frame callbacks run in the drain below. Example:
        // two waiters give two resumes and two queued blocks, and both blocks run in that drain.
        repeat(frameWaiters.size) { frameWaiters.poll()?.resume(time) }
        while (true) (queue.poll() ?: break).run()
    }

    /**
     * Drops queued blocks and waiters without resuming or cancelling them; those coroutines stay
     * suspended.
     */
    fun stop() {
        queue.clear()
        frameWaiters.clear()
    }
}

/**
 * withFrameNanos suspends until runLoop resumes it with its time argument, then calls onFrame with
 * that value; the value is whatever runLoop is given, and the test passes 1 and 2.
 */
class KrafiksFrameClock(private val dispatcher: EventLoopDispatcher) : MonotonicFrameClock {
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R =
        onFrame(suspendCancellableCoroutine { dispatcher.frameWaiters.add(it) })
}

class Camera(width: Int, height: Int) {
    var eye = Float2()
    var vp = FloatArray(16)

    init { setPixelOrtho(width.toFloat(), height.toFloat(), eye, true) }

    /**
     * Builds a column-major orthographic matrix (Renderer reads the translation from entries 12
     * and 13). It maps world x in [pos.x, pos.x + width] to clip -1..1 and, with flipY, maps world
     * y pos.y to clip 1 and pos.y + height to -1. Example: 800 x 400 from (0, 0) sends (200, 100)
     * to clip (-0.5, 0.5).
     */
    fun setPixelOrtho(width: Float, height: Float, pos: Float2, flipY: Boolean) {
        // eye keeps the Float2 object passed in; vp is fixed here and is only rebuilt by calling
        // this again.
        eye = pos
        val sy = (if (flipY) -2f else 2f) / height
        vp = floatArrayOf(
            2 / width, 0f, 0f, 0f,
            0f, sy, 0f, 0f,
            0f, 0f, -1f, 0f,
            -1 - 2 * pos.x / width, -sy * (height / 2 + pos.y), 0f, 1f
        )
    }
}

class Mat4x4(val values: FloatArray) {
    companion object {
        /**
         * Copies the array, so the matrix does not see later in-place writes to the source, such
         * as camera.vp.
         */
        fun from(values: FloatArray) = Mat4x4(values.copyOf())
    }
}

object MathUtils {
    fun max(a: Float, b: Float) = maxOf(a, b)

    fun min(a: Float, b: Float) = minOf(a, b)
}

/**
 * Interpolates each component with Compose's lerp: fraction 0 gives start, 1 gives stop, and
 * values outside 0..1 extrapolate.
 */
fun lerp(start: Float2, stop: Float2, fraction: Float) =
    Float2(lerp(start.x, stop.x, fraction), lerp(start.y, stop.y, fraction))

class ScrollState(var scrollPosition: Float = 0f, var contentSize: Int = 0)

class WaveformViewState(
    val charts: List<Chart>,
    var backgroundColor: Float4 = Float4(1f, 1f, 1f, 1f),
    var singleGrid: Grid? = null,
    var horizontalScrollState: ScrollState? = null,
    var verticalScrollState: ScrollState? = null,
    var maxZoom: Float = 4f,
    var zoom: Float = 0f,
    var zoomPosition: Float2 = Float2(),
)

class Grid(val divsXPx: Float, val thickness: Float, val colorMinor: Float4, val colorMajor: Float4)

class Label(val text: String, val topLeftOffsetX: Float, val topLeftOffsetY: Float)

abstract class Chart(var posX: Float, var posY: Float, var sizeX: Float, var sizeY: Float) {
    var visible = true
}

class ComposeChart(
    posX: Float, posY: Float, sizeX: Float, sizeY: Float,
    val content: @Composable (ComposeChart) -> Unit,
) : Chart(posX, posY, sizeX, sizeY)

class Waveform(
    posX: Float, posY: Float, sizeX: Float, sizeY: Float,
    var samples: FloatArray,
    val sampleRate: Int,
    val color: Float4,
    val grid: Grid?,
    val graphOffsetX: Float?,
    val label: Label?,
    val markers: List<Int>,
) : Chart(posX, posY, sizeX, sizeY) {
    /**
     * Left edge of the plotted samples: graphOffsetX moves the first sample right while the last
     * stays at posX + sizeX.
     */
    private val startX get() = posX + (graphOffsetX ?: 0f)

    /**
     * Spreads samples evenly from startX to posX + sizeX. In Main, posX 0, offset 30, width 760
     * and 1000 samples give x(i) = 30 + i * 730 / 999, so x(999) = 760. Needs at least two
     * samples: with one, the divisor is zero and x(0) is NaN.
     */
    private fun x(i: Int) = startX + i * (posX + sizeX - startX) / (samples.size - 1)

    /**
     * posY is the zero line and sizeY the height of a unit value, with y growing downward: posY
     * 140 and sizeY 80 put 1 at 60, 0.5 at 100 and -1 at 220.
     */
    private fun y(value: Float) = posY - value * sizeY

    /**
     * The grid box spans the value range -1..1 (posY - |sizeY| to posY + |sizeY|) from startX,
     * with its width truncated to Int and every fifth line in colorMajor; returns null and draws
     * nothing when grid is null.
     */
    fun drawGrid(camera: Camera, renderer: Renderer) = grid?.run {
        renderer.drawGrid(
            startX, posY - abs(sizeY), (posX + sizeX - startX).toInt(), (2 * abs(sizeY)).toInt(),
            divsXPx, thickness, colorMinor, colorMajor, 5, Mat4x4.from(camera.vp)
        )
    }

    fun drawWaveform(camera: Camera, renderer: Renderer) {
        // Interleaves coordinates: index 2k holds x(k) and 2k + 1 holds y(samples[k]), so 1000
        // samples give 2000 floats.
        val points = FloatArray(2 * samples.size) { if (it % 2 == 0) x(it / 2) else y(samples[it / 2]) }
        renderer.drawPolyline(points, color, 2f, Mat4x4.from(camera.vp))
    }

    /**
     * Each marker is a sample index, drawn as a vertical line from value 1 to -1; only x uses the
     * index, so it is not checked against samples.
     */
    fun drawGpuMarkers(renderer: Renderer, camera: Camera) = markers.forEach {
        renderer.drawPolyline(floatArrayOf(x(it), y(1f), x(it), y(-1f)), color, 1f, Mat4x4.from(camera.vp))
    }

    /**
     * Circles of radius 4 at the marked sample's x and y in canvas units; a marker outside samples
     * throws here.
     */
    fun drawComposeMarkers(canvas: DrawScope, camera: Camera) = markers.forEach {
        canvas.drawCircle(Color(color.x, color.y, color.z, color.w), 4f, Offset(x(it), y(samples[it])))
    }

    /**
     * One label per whole second, up to (size - 1) / sampleRate by integer division. So 1000
     * samples at 250 give 0 s to 3 s at x(0), x(250), x(500) and x(750), placed below the grid and
     * shifted by the camera eye only.
     */
    fun drawLegend(canvas: DrawScope, textMeasurer: TextMeasurer, camera: Camera) {
        for (second in 0..(samples.size - 1) / sampleRate) canvas.drawText(
            textMeasurer, "$second s", Offset(x(second * sampleRate) - camera.eye.x, posY + abs(sizeY) - camera.eye.y)
        )
    }

    /**
     * Labels -1, 0 and 1 sit at posX, not startX, at the matching y, shifted by the camera eye.
     */
    fun drawLegendY(canvas: DrawScope, textMeasurer: TextMeasurer, camera: Camera) {
        for (value in -1..1) canvas.drawText(
            textMeasurer, "$value", Offset(posX - camera.eye.x, y(value.toFloat()) - camera.eye.y)
        )
    }
}

/**
 * Draws nothing when the waveform has no label; the position comes from x and y, not from the
 * Label offsets.
 */
fun drawLabel(waveform: Waveform, textMeasurer: TextMeasurer, canvas: DrawScope, x: Float, y: Float) {
    waveform.label?.let { canvas.drawText(textMeasurer, it.text, Offset(x, y)) }
}
