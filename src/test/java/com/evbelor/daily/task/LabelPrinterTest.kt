/*
 * Exercises the label printer at ids 0x0483 and 0x5740 in two ways: through the "printer" channel
 * with handle 0, and directly through the LabelPrinter singleton. The tests cover USB against
 * serial port strings, the bytes that reach the printer, unplug and replug, and Print's serial
 * port over a plain file. @Before runs in the same order as in EscPrinterTest.
 */
package com.evbelor.daily.task

import NorneZo.Printer.LabelPrinter
import NorneZo.USBInterface
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import print.Print
import standin.UsbPrinterStandIn
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class LabelPrinterTest {
    private val printer = UsbPrinterStandIn(0x0483, 0x5740, "Label Printer")
    private lateinit var dart: DartSide
    /**
     * A getter, so each use calls LabelPrinter.getInstance again with the current DartSide's
     * activity.
     */
    private val label get() = LabelPrinter.getInstance(dart.activity)

    @Before
    fun start() {
        freshSdk()
        printer.plug()
        dart = DartSide()
    }

    private fun write(bytes: ByteArray) = dart.call("printer", "WriteData", mapOf("handle" to 0, "writeData" to bytes, "ioSettings" to "USB"))

    @Test
    fun portOpenOverUsbAndSerial() {
        assertEquals(0, dart.call("printer", "PortOpen", mapOf("handle" to 0, "ioSettings" to "USB")))
        // "COM1" answers 1 where "USB" answers 0.
        assertEquals(1, dart.call("printer", "PortOpen", mapOf("handle" to 0, "ioSettings" to "COM1")))
        assertEquals(0, dart.call("printer", "PortClose", mapOf("handle" to 0)))
    }

    @Test
    fun writeReadAndStatusOverUsb() {
        dart.call("printer", "PortOpen", mapOf("handle" to 0, "ioSettings" to "USB"))
        assertEquals(0, write(byteArrayOf(1, 2, 3)))
        val status = dart.call("printer", "ReadWaitData", mapOf("handle" to 0, "writeData" to byteArrayOf(16, 4, 1), "ioSettings" to "USB"))
        assertArrayEquals(byteArrayOf(UsbPrinterStandIn.STATUS), status as ByteArray)
        assertArrayEquals(ByteArray(0), dart.call("printer", "ReadDataExist", mapOf("handle" to 0, "ioSettings" to "USB")) as ByteArray)
        // The status request given to ReadWaitData is written after the earlier bytes, so data
        // holds both in order.
        assertArrayEquals(byteArrayOf(1, 2, 3, 16, 4, 1), printer.data.toByteArray())
        // the hidden empty status request is never written
        assertEquals(-2, dart.call("printer", "GetStatus", mapOf("handle" to 0, "ioSettings" to "USB")))
        assertEquals(-1, dart.call("printer", "GetStatus", mapOf("handle" to 0, "ioSettings" to "COM1")))
        // A missing image answers null, and downloadFile on handle 0 gives no reply within 100.
        assertNull(dart.call("printer", "PrintImage", mapOf("handle" to 0, "imagePath" to "none.png")))
        assertEquals(DartSide.NO_REPLY, dart.call("printer", "downloadFile", mapOf("handle" to 0, "cFileName" to "none"), millis = 100))
    }

    @Test
    fun firmwareUpgradeOverUsbPushesProgress() {
        val firmware = File.createTempFile("label", ".bin").apply { writeBytes(ByteArray(2048) { 7 }) }
        // "VID:483" has no leading zero and still matches 0x0483.
        dart.call("printer", "FirmwareUpgrade", mapOf("handle" to 0, "cFileName" to firmware.path, "ioSettings" to "USB,VID:483,PID:5740"), millis = 0)
        dart.run(8000) { dart.pushed("ESC_DownloadFile_Response_CallBack").lastOrNull() == 100 }
        // 2048 bytes in 1024-byte steps give 50, then 100.
        assertEquals(listOf(50, 100), dart.pushed("ESC_DownloadFile_Response_CallBack"))
        assertArrayEquals(firmware.readBytes(), printer.files[firmware.name])
    }

    @Test
    fun replugKeepsWritingAndOtherDetachKeepsConnection() {
        dart.call("printer", "PortOpen", mapOf("handle" to 0, "ioSettings" to "USB"))
        printer.unplug()
        printer.plug()
        dart.run(100)
        assertEquals(0, write(byteArrayOf(9)))
        val connection = ReflectionHelpers.getField<Any>(label, "myDeviceConnection")
        UsbPrinterStandIn(0x1234, 0x1, "Other").apply { plug(); unplug() }
        dart.run(100)
        // Plugging and unplugging a device with other ids leaves myDeviceConnection the same
        // object.
        assertSame(connection, ReflectionHelpers.getField<Any>(label, "myDeviceConnection"))
    }

    @Test
    fun writeReconnectsAndRetriesAfterFailedTransfer() {
        label.Open1("USB")
        printer.unplug() // the detach broadcast waits on the main looper: the next transfer fails
        printer.plug()
        assertTrue(label.WriteData1(byteArrayOf(5), 300, "USB"))
        // One call and one byte on the printer: the write that happens after reconnecting does not
        // send the byte twice.
        assertArrayEquals(byteArrayOf(5), printer.data.toByteArray())
    }

    @Test
    fun portStringChoosesUsbOrSerial() {
        assertTrue(label.Open1("USB"))
        assertTrue(label.WriteData1(byteArrayOf(1), 300, "USB"))
        // With "COM1" the write fails and the read returns null, and nothing reaches the USB
        // printer; a "USB" read with nothing waiting gives an empty array.
        assertFalse(label.WriteData1(byteArrayOf(2), 300, "COM1"))
        assertArrayEquals(ByteArray(0), label.ReadData1(100, "USB"))
        assertNull(label.ReadData1(100, "COM1"))
        assertArrayEquals(byteArrayOf(1), printer.data.toByteArray())
    }

    @Test
    fun printLabelBitmapSendsRasterOfItsSize() {
        label.Open1("USB")
        assertTrue(label.PrintLabelBitmap(Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888).apply { setPixel(9, 1, Color.BLACK) }))
        // A 10 by 2 bitmap takes 2 bytes per row. The only black pixel, (9,1), is bit 1 of row 1's
        // second byte, so 0x80 >> 1 = 0x40. No bytes come before GS v 0 here.
        assertArrayEquals(byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 2, 0, 2, 0, 0, 0, 0, 0x40), printer.data.toByteArray())
    }

    @Test
    fun upLoadProgramReportsProgressOrMissingFile() {
        val programme = File.createTempFile("programme", ".bin").apply { writeBytes(ByteArray(2500)) }
        val progress = mutableListOf<Pair<Int, Int>>()
        label.Open1("USB")
        assertEquals(0, label.UpLoadProgram(programme.path) { pos, size -> progress.add(pos to size) })
        // Progress is the bytes sent so far against the total, in 1024-byte steps, and the printer
        // receives exactly the 2500 file bytes.
        assertEquals(listOf(1024 to 2500, 2048 to 2500, 2500 to 2500), progress)
        assertEquals(2500, printer.data.size())
        assertEquals(-1, label.UpLoadProgram(programme.path + ".missing", USBInterface.OnUpLoadProcessListener { _, _ -> }))
    }

    @Test
    fun serialPortOpensTheDeviceFile() {
        val device = File.createTempFile("ttyS", "")
        // Print's serial setting opens a plain temp file as its device. WriteData returns 3, the
        // file holds those bytes, and a path that cannot be opened answers -1.
        assertEquals(0, Print.PortOpen(RuntimeEnvironment.getApplication(), "Serial,${device.path},115200"))
        assertEquals(3, Print.WriteData(byteArrayOf(7, 8, 9)))
        assertArrayEquals(byteArrayOf(7, 8, 9), device.readBytes())
        assertEquals(-1, Print.PortOpen(RuntimeEnvironment.getApplication(), "Serial,${device.path}.missing/x,9600"))
    }
}
