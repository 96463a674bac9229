/*
 * Drives the "scale" channel against a readings file whose lines show up in turn as field 6 of the
 * pushed reports. Opening and closing answer 1, and 0 means failure. Each report reaches Dart on
 * To_Flutter_SetModuleCallBack as comma-separated text; in WeightInfo's order, fields 4 to 6 are
 * net, tare and gross. Tare, pre-tare, exit-tare and zero are checked through the reports that
 * follow them.
 */
package com.evbelor.daily.task

import NorneZo.ScalesOS.WeightInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class ScaleTest {
    private val dart = DartSide()
    private val readings = File.createTempFile("scale", ".txt").apply { writeText("100\n250\n250\n") }

    private fun open() = dart.call("scale", "OPO_Open", mapOf("sname" to readings.path))

    /** Waits for a weight push whose field [index] is [value]; the pushes follow the reports in order. */
    private fun awaitReport(index: Int, value: String): List<String> {
        // Only pushes after this count are searched, so a report that came before the call cannot
        // end the wait.
        val since = dart.pushes.size
        dart.run(5000) { dart.pushes.drop(since).any { it.method == "To_Flutter_SetModuleCallBack" && (it.arguments as String).split(",")[index] == value } }
        return (dart.pushed("To_Flutter_SetModuleCallBack").last() as String).split(",")
    }

    @Test
    fun openReportsWeightsAndCloses() {
        assertEquals(0, dart.call("scale", "OPO_Open", mapOf("sname" to readings.path + ".missing")))
        assertEquals(1, open())
        assertEquals("100", awaitReport(6, "100")[6])
        assertEquals("250", awaitReport(6, "250")[6])
        assertEquals(dart.pushed("To_Flutter_SetModuleCallBack").last(), dart.call("scale", "OPO_ReadResultCacheA"))
        assertEquals(1, dart.call("scale", "OPO_SetAutoMode"))
        assertEquals(1, dart.call("scale", "OPO_Close"))
        assertEquals(0, dart.call("scale", "OPO_SetAutoMode"))
    }

    @Test
    fun tarePreTareExitTareAndZero() {
        open()
        awaitReport(6, "250")
        assertEquals(1, dart.call("scale", "OPO_Tare"))
        // With gross 250, Tare gives net 0 and tare 250, and PreTare 50 gives net 200 and tare 50.
        // exitTare then gives net 250 and tare 0, and Zero makes all three 0.
        assertEquals(listOf("0", "250", "250"), awaitReport(4, "0").subList(4, 7))
        assertEquals(1, dart.call("scale", "OPO_PreTare", mapOf("integer" to 50)))
        assertEquals(listOf("200", "50", "250"), awaitReport(4, "200").subList(4, 7))
        assertEquals(1, dart.call("scale", "exitTare"))
        assertEquals(listOf("250", "0", "250"), awaitReport(4, "250").subList(4, 7))
        assertEquals(1, dart.call("scale", "OPO_Zero"))
        assertEquals(listOf("0", "0", "0"), awaitReport(6, "0").subList(4, 7))
    }

    @Test
    fun moduleCommandsAnswerWhileOpen() {
        val command = mapOf("cmd" to 1, "cmdPara" to 2, "lpData" to byteArrayOf(1, 2), "dataLength" to 2)
        open()
        assertEquals("OK", dart.call("scale", "OPO_ModuleSend", command))
        // OPO_ModuleSendA takes the same command without lpData; ModuleSend answers "ERR" once
        // closed.
        assertEquals("OK", dart.call("scale", "OPO_ModuleSendA", command - "lpData"))
        dart.call("scale", "OPO_Close")
        assertEquals("ERR", dart.call("scale", "OPO_ModuleSend", command))
    }

    @Test
    fun firmwareDownloadPushesProgress() {
        val programme = File.createTempFile("programme", ".bin").apply { writeBytes(ByteArray(2500)) }
        open()
        assertEquals(1, dart.call("scale", "OPO_DownloadProgramme", mapOf("FileName" to programme.path)))
        // The pushes are checked as soon as the call returns, with no wait: 2500 bytes give index
        // 1024, 2048, 2500.
        assertEquals(listOf(1024, 2048, 2500), dart.pushed("To_Flutter_FirmwareProgressCallBack").map { (it as Map<*, *>)["index"] })
        assertEquals(2500, (dart.pushed("To_Flutter_FirmwareProgressCallBack").last() as Map<*, *>)["total"])
    }

    @Test
    fun emptyNameOpensDevTtyS0() {
        val device = File("dev/ttyS0")
        // An empty sname fails with 0 until dev/ttyS0 exists under the working directory. Once
        // that file holds 7, the same call answers 1 and 7 is reported, and finally removes the
        // directory even if an assertion fails.
        assertEquals(0, dart.call("scale", "OPO_Open", mapOf("sname" to "")))
        device.parentFile.mkdirs()
        device.writeText("7\n")
        try {
            assertEquals(1, dart.call("scale", "OPO_Open", mapOf("sname" to "")))
            assertEquals("7", awaitReport(6, "7")[6])
        } finally {
            device.parentFile.deleteRecursively()
        }
    }

    @Test
    fun weightInfoRefusesUnusableReports() {
        val info = WeightInfo()
        assertTrue(info.updata("1,0,0,0,5,0,5,50,5,0,5,5,0"))
        // Refused in turn: null, empty, twelve fields, and thirteen fields over 100 characters;
        // netWeight keeps 5 from the accepted report.
        for (report in listOf(null, "", "1,0,0,0,9,0,9,90,9,0,9,9", "1," + "9".repeat(100) + ",0,0,9,0,9,90,9,0,9,9,0"))
            assertFalse(info.updata(report))
        assertEquals("5", info.netWeight)
    }
}
