/*
 * Drives the app's two channels through DartSide and checks their replies: model support, version,
 * unknown methods, the package-installer intent from upgradeApp, and a status push back to Dart.
 */
package com.evbelor.daily.task

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val dart = DartSide()

    @Test
    fun startsAndAnswersOnBothChannels() {
        // PM271 answers 1 while any other model, here X1, answers 0.
        assertEquals(1, dart.call("printer", "PrinterCreatorS", mapOf("model" to "PM271")))
        assertEquals(0, dart.call("printer", "PrinterCreatorS", mapOf("model" to "X1")))
        assertEquals("1.0.0", dart.call("scale", "getVersion"))
        assertSame(DartSide.NOT_IMPLEMENTED, dart.call("scale", "OPO_Unknown"))
        assertSame(DartSide.NOT_IMPLEMENTED, dart.call("printer", "Unknown"))
    }

    @Test
    fun upgradeAppStartsThePackageInstaller() {
        val apk = File.createTempFile("update", ".apk")
        // The scale channel reads the path under "FilePath" and the printer channel under
        // "filePath"; each call starts one activity, so the loop below takes two.
        assertNull(dart.call("scale", "upgradeApp", mapOf("FilePath" to apk.path)))
        assertNull(dart.call("printer", "upgradeApp", mapOf("filePath" to apk.path)))
        for (i in 1..2) {
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("application/vnd.android.package-archive", started.type)
            assertEquals("content://com.evbelor.daily.task.fileprovider/root" + apk.canonicalPath, started.data.toString())
        }
    }

    @Test
    fun statusChangedPushesToDart() {
        // Reaches the lazy backing field printerChannel$delegate by reflection to call
        // statusChanged directly.
        ReflectionHelpers.getField<Lazy<FlutterPrinterChannel>>(dart.activity, "printerChannel\$delegate").value.statusChanged(3)
        assertEquals(listOf(3), dart.pushed("statusChangedCallback"))
    }
}
