// The start: the app's Dart side as a runner under Robolectric, with the stand-in devices.
package start

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.UsbPrinterStandIn

/**
 * The start: the app's Dart side as a runner, under Robolectric. It reads the file named by
 * -Dcalls and, line by line:
 *   scale|printer METHOD {json}   sends the call (a list of numbers is a byte array) and prints
 *                                 its reply; every call the app makes back is printed as a push
 *   plug VID PID [NAME]           plugs a stand-in USB printer (hex ids); before the first call it
 *                                 is there when the app starts
 *   unplug VID PID                unplugs it
 *   dump VID PID FILE             writes what that printer holds to FILE (and FILE.NAME for files)
 *   wait MS                       keeps the app running for MS milliseconds
 * The app starts at the first call. Run: mvn test -Dtest=AppStart -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val printers = mutableMapOf<String, UsbPrinterStandIn>()
    private var dart: DartSide? = null

    @Test
    fun start() {
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), 4)
            when (words[0]) {
                "plug" -> printers.getOrPut(words[1] + " " + words[2]) {
                    UsbPrinterStandIn(words[1].toInt(16), words[2].toInt(16), words.getOrElse(3) { "Printer" })
                }.plug()
                "unplug" -> printers[words[1] + " " + words[2]]?.unplug()
                "dump" -> printers[words[1] + " " + words[2]]?.dump(File(words[3]))
                "wait" -> dart?.run(words[1].toLong())
                else -> call(words[0], words[1], line.substringAfter(words[1]).trim())
            }
        }
    }

    private fun call(channel: String, method: String, json: String) {
        val app = dart ?: DartSide { println("push ${it.channel} ${it.method} ${show(it.arguments)}") }.also { dart = it }
        val arguments = JSONObject(json.ifEmpty { "{}" }).let { o ->
            o.keys().asSequence().associateWith { key ->
                when (val value = o.get(key)) {
                    is JSONArray -> ByteArray(value.length()) { value.getInt(it).toByte() }
                    else -> value
                }
            }
        }
        val reply = try {
            app.call(channel, method, arguments)
        } catch (e: Exception) {
            "error $e"
        }
        println(when {
            reply === DartSide.NO_REPLY -> "no reply $channel $method"
            reply === DartSide.NOT_IMPLEMENTED -> "not implemented $channel $method"
            else -> "reply $channel $method ${show(reply)}"
        })
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (started != null) println("started ${started.action} ${started.data} ${started.type}")
    }

    private fun show(value: Any?) = if (value is ByteArray) value.contentToString() else value.toString()
}
