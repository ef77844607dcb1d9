// A stand-in for the face detection model, which no served package runs here: it finds the region
// that stands out from the frame's background and estimates the pose from where that region sits.
package com.jallelor.sdk.pipeline

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.face.model.Pose
import kotlin.math.abs

internal class FaceDetector {
    @Volatile private var stopped = false

    fun detect(bitmap: Bitmap): FaceFeature? {
        val w = bitmap.width
        val h = bitmap.height
        if (stopped || w == 0 || h == 0) return null
        val px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val wall = px[0]
        var l = w; var t = h; var r = 0; var b = 0
        px.forEachIndexed { i, c ->
            val diff = abs(Color.red(c) - Color.red(wall)) + abs(Color.green(c) - Color.green(wall)) +
                abs(Color.blue(c) - Color.blue(wall))
            if (diff > 24) {
                l = minOf(l, i % w); t = minOf(t, i / w); r = maxOf(r, i % w + 1); b = maxOf(b, i / w + 1)
            }
        }
        if (r == 0) return null
        val box = Rect(l, t, r, b)
        // A face cut by the frame's edge gives no pose.
        val pose = if (box.left == 0 || box.top == 0 || box.right == w || box.bottom == h) null
        else Pose((box.exactCenterX() / w - 0.5f) * 90f, (box.exactCenterY() / h - 0.5f) * 90f)
        return FaceFeature(box, pose)
    }

    fun stop() { stopped = true }
}
