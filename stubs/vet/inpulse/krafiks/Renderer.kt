// Stand-in for the GPU renderer, which is not rebuilt: it draws on the host's DrawScope.
package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.drawscope.DrawScope
import dev.romainguy.kotlin.math.Float4

class Renderer(private val canvas: DrawScope) {
    fun drawGrid(
        x: Float, y: Float, width: Int, height: Int, divsPx: Float, thickness: Float,
        colorMinor: Float4, colorMajor: Float4, majorEvery: Int, mvp: Mat4x4
    ) {
        for (i in 0..(maxOf(width, height) / divsPx).toInt()) {
            val d = i * divsPx
            val color = if (majorEvery > 0 && i % majorEvery == 0) colorMajor else colorMinor
            if (d <= width) drawPolyline(floatArrayOf(x + d, y, x + d, y + height), color, thickness, mvp)
            if (d <= height) drawPolyline(floatArrayOf(x, y + d, x + width, y + d), color, thickness, mvp)
        }
    }

    fun drawPolyline(points: FloatArray, color: Float4, thickness: Float, mvp: Mat4x4) {
        val (m, size) = mvp.values to canvas.size
        val pixels = points.toList().chunked(2) { (x, y) ->
            Offset((1 + m[0] * x + m[4] * y + m[12]) * size.width / 2, (1 - m[1] * x - m[5] * y - m[13]) * size.height / 2)
        }
        canvas.drawPoints(pixels, PointMode.Polygon, Color(color.x, color.y, color.z, color.w), thickness)
    }
}
