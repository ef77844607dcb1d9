package ie.galletro.arklowcumobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.evdedex.infra.messaging_ui.screen.ConversationActivity
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.NativeToJsMessageQueue
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The web page's part: starts MainActivity, calls the plugin through Cordova's PluginManager as the
 * JS bridge does, and reads the PluginResults back as cordova.js does in its polling bridge mode.
 */
class CordovaHost(private val print: Boolean = false) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val appView = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }.get(activity) as CordovaWebView
    private val queue = CordovaWebViewImpl::class.java.getDeclaredField("nativeToJsMessageQueue").apply { isAccessible = true }.get(appView) as NativeToJsMessageQueue
    /** Every result: "<callback id> <status> <message>". */
    val results = ArrayList<String>()
    private var calls = 0
    private var screen: ConversationActivity? = null
    private val frame by lazy { screen!!.window.decorView.run { Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) } }

    init {
        queue.setBridgeMode(0) // polling
    }

    fun exec(action: String, args: JSONObject) {
        val id = "EvdeDexMessagingPlugin${++calls}"
        if (print) println("exec $action ($id) $args")
        appView.pluginManager.exec("EvdeDexMessagingPlugin", action, id, JSONArray().put(args).toString())
    }

    /** Runs the main looper until a result holding every one of [texts] came back; returns it. */
    fun await(vararg texts: String): String {
        var found: String? = null
        until("a result with ${texts.toList()} in $results") { found = results.firstOrNull { r -> texts.all { r.contains(it) } }; found != null }
        results.remove(found)
        return found!!
    }

    /** Runs the main looper (drawing the screen's frames, taking the results) until [done]. */
    fun until(what: String = "", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            screen?.window?.decorView?.draw(frame) // a frame on the display, as a device draws them
            poll()
            if (done()) return
            Thread.sleep(5)
        }
        fail("Timed out waiting for $what")
    }

    /** The conversation screen that the last call opened. */
    fun screen(): ConversationActivity =
        Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().also { screen = it }

    private fun poll() {
        while (true) {
            val packed = queue.popAndEncode(false) ?: return
            var i = 0
            while (i < packed.length) {
                val space = packed.indexOf(' ', i)
                val message = packed.substring(space + 1, space + 1 + packed.substring(i, space).toInt())
                i = space + 1 + message.length
                val (head, id, payload) = message.split(' ', limit = 3)
                val result = "$id ${PluginResult.Status.values()[head.substring(2).toInt()]} $payload"
                if (print) println("result $result")
                results.add(result)
            }
        }
    }
}
