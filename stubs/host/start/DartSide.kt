// Stand-in for the app's Dart side: Flutter's engine is not here.
package start

import android.os.Looper
import com.evbelor.daily.task.FlutterChannelName
import com.evbelor.daily.task.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the app's Dart side (Flutter's engine is not here): it starts MainActivity as
 * Android does, calls methods on the "scale" and "printer" channels and hears every call that the
 * app makes back to Dart. While it waits it keeps the main looper running, as Android would.
 */
class DartSide(private val onPush: (Push) -> Unit = {}) {
    class Push(val channel: String, val method: String, val arguments: Any?)

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    val pushes = CopyOnWriteArrayList<Push>()

    init {
        messenger.setDartListener { channel, method, arguments ->
            val push = Push(if (channel == FlutterChannelName.scale) "scale" else "printer", method, arguments)
            pushes.add(push)
            onPush(push)
        }
    }

    /** Sends the call and waits up to [millis] for its reply; [NO_REPLY] when none came, [NOT_IMPLEMENTED] for an unknown method. */
    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), millis: Long = 3000): Any? {
        val reply = AtomicReference<Any?>(NO_REPLY)
        val name = if (channel == "scale") FlutterChannelName.scale else FlutterChannelName.printer
        messenger.send(name, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(result)
            override fun notImplemented() = reply.set(NOT_IMPLEMENTED)
        })
        run(millis) { reply.get() !== NO_REPLY }
        return reply.get()
    }

    /** The arguments of each call that the app made with [method]. */
    fun pushed(method: String) = pushes.filter { it.method == method }.map { it.arguments }

    /** Runs the main looper, in steps of 10 ms, for [millis] or until [done]. */
    fun run(millis: Long, done: () -> Boolean = { false }) {
        for (step in 0 until millis / 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        val NO_REPLY = Any()
        val NOT_IMPLEMENTED = Any()
    }
}
