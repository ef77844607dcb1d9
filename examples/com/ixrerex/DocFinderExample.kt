package com.ixrerex

import com.ixrerex.analytics.Analytics
import com.ixrerex.core.extraction.ExtractionUpdateState
import ixrerex.barcode_vision.BarcodeEntriesModel
import ixrerex.core.PluginModule
import ixrerex.detection.CameraRun
import ixrerex.detection.DocFinderUpdateState
import java.awt.Rectangle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a camera scan against the backend stand-in: the file camera shows a drawn
 * document, first too small, then filling the frame; each step and hint is printed, then the shot.
 * Run: mvn -o -B test -Dtest=DocFinderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocFinderExample {
    @Test
    fun findDocument() = CameraRun(PluginModule.DOC_FINDER, print = true).use { run ->
        println("-- document far away")
        // A 140 by 90 rectangle at (170, 280) draws the document small, for 3 frames.
        run.feed(run.open(Rectangle(170, 280, 140, 90)), 3)
        println("-- document in the frame, held still")
        // open() with no rectangle fills the frame. 25 frames give the finder time to settle on
        // the corners.
        run.feed(run.open(), 25)
        // The corner states are named here. Any other update is shortened to the text of its
        // toString before the first colon.
        println("hints: " + run.updates.map { u ->
            when (u.state) {
                DocFinderUpdateState.corners -> "corners"
                DocFinderUpdateState.rejectedCorners -> "rejectedCorners"
                else -> u.toString().substringBefore(':')
            }
        })
        // Reads the classifier events still pending, which are not yet sent.
        println("classification: " + Analytics.model.pendingEvents.filter { it.name == "classifierOnDeviceV2" }.map { it.metaInfo })
    }

    @Test
    fun readBarcode() = CameraRun(PluginModule.BARCODE_VISION, print = true).use { run ->
        run.feed(run.open(barcode = "ID;DOE;JOHN;1990-01-31"), 5)
        // as? gives null when the result is not a barcode model, so the line prints null instead
        // of throwing. The bytes are decoded with the platform default charset.
        println("barcodes: " + (run.part.result as? BarcodeEntriesModel)?.barcodeEntries?.map { it.first to String(it.second) })
        println("saved image: " + run.updates.any { it.state == ExtractionUpdateState.saveImage })
    }
}
