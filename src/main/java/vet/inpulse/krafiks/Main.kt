/*
 * Opens a desktop window that shows two sine traces and a composable chart through KrafiksView.
 * The app is created when the window's content enters composition and destroyed when it leaves.
 * Pointer events set the zoom centre, and a press launches a coroutine on the app's scope that
 * eases zoom in while held and back out after release.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.*
import dev.romainguy.kotlin.math.*
import kotlin.math.sin
import kotlinx.coroutines.launch

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Waveforms") {
        val app = remember { WaveformApp() }
        val state = remember {
            val gray = Float4(0.8f, 0.8f, 0.8f, 1f)
            // Trace i sits at y 140 + 240i with sin(n / (40 + 40i)), red for 0 and blue for 1;
            // 1000 samples at 250 per second last four seconds, marked at 125, 500 and 875.
            WaveformViewState(
                charts = (0..1).map { i ->
                    Waveform(
                        0f, 140f + 240 * i, 760f, 80f, FloatArray(1000) { sin(it / (40f + 40 * i)) }, 250,
                        Float4(0.8f - 0.8f * i, 0f, 0.8f * i, 1f), Grid(20f, 1f, gray, Float4(0.5f, 0.5f, 0.5f, 1f)), 30f,
                        Label("Trace ${i + 1}", 30f, 30f + 240 * i), listOf(125, 500, 875)
                    )
                } + ComposeChart(500f, 500f, 260f, 40f) { BasicText("ComposeChart") },
                singleGrid = Grid(100f, 1f, gray, gray),
                horizontalScrollState = ScrollState(contentSize = 2000),
            )
        }
        DisposableEffect(app) {
            app.create()
            onDispose { app.destroy() }
        }
        // A plain variable, not Compose state: it only records the last pressed flag, for the
        // pointer loop and the zoom coroutine.
        var pressed = false
        KrafiksView(app, state, Modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val change = awaitPointerEvent().changes[0]
                    state.zoomPosition = Float2(change.position.x, change.position.y)
                    // Launches only on a new press while zoom is back at 0, so a ramp already
                    // under way is not restarted.
                    if (change.pressed && !pressed && state.zoom == 0f) app.scope.launch {
                        // Each frame adds 0.05 while held and subtracts it after release, clamped
                        // to 0..1: full zoom takes 20 frames, and the loop ends when zoom is back
                        // to 0.
                        do withFrameNanos {
                            state.zoom = (state.zoom + if (pressed) 0.05f else -0.05f).coerceIn(0f, 1f)
                        } while (state.zoom > 0f)
                    }
                    pressed = change.pressed
                }
            }
        })
    }
}
