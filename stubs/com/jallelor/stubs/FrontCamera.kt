// A stand-in for the front camera: renders a face (an oval) before a wall, lit by the room
// ([ambient], 0..1) and by the colour on the screen, as a lit face would be.
package com.jallelor.stubs

import android.graphics.Bitmap
import android.graphics.Color
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.camera.Frame
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class FrontCamera(private val ambient: Float = 0.8f, private val face: Boolean = true, private val faceShiftX: Int = 0) {
    internal val info = CameraInfo(64, 48, 10)

    internal fun frames(screenColor: () -> Int): Flow<Frame> = flow {
        var index = 0
        while (true) {
            emit(render(index++, screenColor()))
            delay(1000L / info.fps)
        }
    }

    internal fun render(index: Int, screen: Int): Frame {
        val w = info.width
        val h = info.height
        val wall = (ambient * 0.3f * 255).toInt().coerceIn(0, 255)
        val skin = Color.rgb(lit(0.9f, Color.red(screen)), lit(0.7f, Color.green(screen)), lit(0.6f, Color.blue(screen)))
        val px = IntArray(w * h) { i ->
            val x = i % w - w / 2 - faceShiftX
            val y = i / w - h / 2
            if (face && x * x * 400 + y * y * 256 <= 102400) skin else Color.rgb(wall, wall, wall)
        }
        return Frame(index, System.currentTimeMillis(), Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888))
    }

    private fun lit(reflectance: Float, screen: Int) = ((reflectance * ambient + 0.35f * screen / 255f) * 255).toInt().coerceIn(0, 255)
}
