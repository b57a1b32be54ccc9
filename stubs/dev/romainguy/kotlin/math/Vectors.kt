// Stand-in for dev.romainguy:kotlin-math, which is not served here: only the vectors used.
package dev.romainguy.kotlin.math

data class Float2(var x: Float = 0f, var y: Float = 0f)

data class Float4(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 0f)
