/*
 * Renders KrafiksView with a WaveformApp into an 800 x 400 offscreen scene and checks single
 * pixels over a blue background. It also checks the camera eye after a zoom, and that coroutines
 * on the app's scope see the time given to a rendered frame.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import dev.romainguy.kotlin.math.*
import kotlin.test.*
import kotlinx.coroutines.launch

class WaveformAppTest {
    val app = WaveformApp()
    // Samples 1, 1, -1 lie at (0, 100), (400, 100) and (800, 300); the second is marked.
    val wave = Waveform(0f, 200f, 800f, 100f, floatArrayOf(1f, 1f, -1f), 1, Float4(1f, 0f, 0f, 1f), null, null, null, listOf(1))
    /**
     * Green over x 600..700 and y 300..350.
     */
    val box = ComposeChart(600f, 300f, 100f, 50f) { Box(Modifier.fillMaxSize().background(Color.Green)) }
    val state = WaveformViewState(listOf(wave, box), Float4(0f, 0f, 1f, 1f))

    // A new scene draws its first frame for sure.
    fun render(time: Long = 0) =
        ImageComposeScene(800, 400) { KrafiksView(app, state) }.render(time).toComposeImageBitmap().toPixelMap()

    @Test
    fun drawsTracesWhereTheCameraPutsThem() {
        state.zoom = 0.5f
        state.zoomPosition = Float2(400f, 200f)
        state.horizontalScrollState = ScrollState(100f)
        // A 500 x 250 view from (250, 75) puts world (312.5, 100) at (100, 40).
        assertEquals(Color.Red, render()[100, 40])
        assertEquals(Float2(250f, 75f), app.camera.eye)
        // With the trace hidden, the same pixel shows the blue background.
        wave.visible = false
        assertEquals(Color.Blue, render()[100, 40])
    }

    @Test
    fun drawsMarkersAndComposeCharts() {
        val pixels = render()
        // (398, 102) is about 2.8 px from the marker centre (400, 100): inside the radius-4
        // circle, but off the 2 px trace and the 1 px marker line.
        assertEquals(Color.Red, pixels[398, 102])
        assertEquals(Color.Green, pixels[650, 325])
        // (650, 360) lies below the box's bottom edge at 350, so it shows the background.
        assertEquals(Color.Blue, pixels[650, 360])
    }

    @Test
    fun runsCoroutinesOnDrawnFramesAfterCreate() {
        var time = 0L
        for (frame in 1L..2L) {
            app.scope.launch { time = withFrameNanos { it } }
            render(frame)
            assertEquals(frame, time)
            // After a destroy and create, the next pass checks that a launch still runs on the
            // following rendered frame and receives its time.
            app.destroy()
            app.create()
        }
    }
}
