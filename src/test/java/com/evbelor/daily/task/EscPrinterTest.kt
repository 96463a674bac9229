/*
 * Runs the ESC printer over the "printer" channel with handle 1, against a UsbPrinterStandIn whose
 * ids 0x1fc9 and 0x2016 the ioSettings string gives as hex 1FC9 and 2016. Each test checks a
 * channel reply together with what reached the printer: raw bytes in data, whole files in files by
 * name, or pushed progress. Before each test, freshSdk clears the singletons and Print's port,
 * then the printer is plugged and a new DartSide is made.
 */
package com.evbelor.daily.task

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import print.Print
import print.listener.UpgradeListener
import standin.UsbPrinterStandIn
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class EscPrinterTest {
    private val printer = UsbPrinterStandIn(0x1fc9, 0x2016, "ESC Printer")
    private lateinit var dart: DartSide

    @Before
    fun start() {
        freshSdk()
        printer.plug()
        dart = DartSide()
    }

    private fun open() = dart.call("printer", "PortOpen", mapOf("handle" to 1, "ioSettings" to "USB,VID:1FC9,PID:2016"))

    /**
     * Bytes count 0, 1, 2 and wrap after 255, so each block of the file has different content.
     */
    private fun file(size: Int) = File.createTempFile("firmware", ".bin").apply { writeBytes(ByteArray(size) { it.toByte() }) }

    @Test
    fun portOpenMatchesHexIdsAndCloses() {
        // Vendor 1FC8 matches no plugged device, so the call answers 1; channel replies use 0 for
        // success, and closing twice answers 1 the second time.
        assertEquals(1, dart.call("printer", "PortOpen", mapOf("handle" to 1, "ioSettings" to "USB,VID:1FC8,PID:2016")))
        assertEquals(0, open())
        assertEquals(0, dart.call("printer", "PortClose", mapOf("handle" to 1)))
        assertEquals(1, dart.call("printer", "PortClose", mapOf("handle" to 1)))
    }

    @Test
    fun writeReadAndStatus() {
        open()
        assertEquals(0, dart.call("printer", "WriteData", mapOf("handle" to 1, "writeData" to byteArrayOf(27, 64, 65), "ioSettings" to "")))
        assertArrayEquals(byteArrayOf(27, 64, 65), printer.data.toByteArray())
        val status = dart.call("printer", "ReadWaitData", mapOf("handle" to 1, "writeData" to byteArrayOf(16, 4, 1), "ioSettings" to ""))
        assertArrayEquals(byteArrayOf(UsbPrinterStandIn.STATUS), status as ByteArray)
        assertArrayEquals(ByteArray(0), dart.call("printer", "ReadDataExist", mapOf("handle" to 1, "ioSettings" to "")) as ByteArray)
    }

    @Test
    fun firmwareVersionIsTwelveCharactersOrEmpty() {
        // The version is empty before any port is open and for handle 0; with the port open it is
        // the first twelve characters of VERSION.
        assertEquals("", dart.call("printer", "GetFirmwareVersion", mapOf("handle" to 1)))
        open()
        assertEquals(UsbPrinterStandIn.VERSION.substring(0, 12), dart.call("printer", "GetFirmwareVersion", mapOf("handle" to 1)))
        assertEquals("", dart.call("printer", "GetFirmwareVersion", mapOf("handle" to 0)))
    }

    @Test
    fun printImageSendsRaster() {
        val png = File.createTempFile("picture", ".png")
        ImageIO.write(BufferedImage(20, 3, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, 0xFF000000.toInt()) }, "png", png)
        open()
        assertEquals(0, dart.call("printer", "PrintImage", mapOf("handle" to 1, "imagePath" to png.path)))
        val raster = printer.data.toByteArray()
        // A 20 by 3 picture takes (20 + 7) / 8 = 3 bytes per row. The copy skips the three bytes
        // before GS v 0, and the header is m 0, width 3 0, height 3 0. Only pixel (0,0) is opaque
        // black, so the rows begin 0x80 and the rest is zeros. That gives 3 + 8 + 9 = 20 bytes in
        // all.
        assertArrayEquals(byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 3, 0, 3, 0, 0x80.toByte(), 0, 0), raster.copyOfRange(3, 14))
        assertEquals(3 + 8 + 3 * 3, raster.size)
    }

    @Test
    fun downloadFilePushesProgressAndPrinterHoldsIt() {
        val file = file(2500)
        open()
        dart.call("printer", "downloadFile", mapOf("handle" to 1, "cFileName" to file.path), millis = 0)
        dart.run(5000) { dart.pushed("ESC_DownloadFileCallBack").lastOrNull() == 100 }
        // These match ymodem's whole-number percent per 1024-byte block: 1024 * 100 / 2500 = 40,
        // 2048 gives 81, 2500 gives 100.
        assertEquals(listOf(40, 81, 100), dart.pushed("ESC_DownloadFileCallBack"))
        assertArrayEquals(file.readBytes(), printer.files[file.name])
    }

    @Test
    fun firmwareUpgradePushesProgressAndPrinterHoldsIt() {
        val firmware = file(3000)
        open()
        dart.call("printer", "FirmwareUpgrade", mapOf("handle" to 1, "cFileName" to firmware.path, "ioSettings" to "USB,VID:1FC9,PID:2016"), millis = 0)
        dart.run(8000) { dart.pushed("ESC_DownloadFile_Response_CallBack").lastOrNull() == 100 }
        // For 3000 bytes: 1024 gives 34, 2048 gives 68, 3000 gives 100.
        assertEquals(listOf(34, 68, 100), dart.pushed("ESC_DownloadFile_Response_CallBack"))
        assertArrayEquals(firmware.readBytes(), printer.files[firmware.name])
    }

    @Test
    fun firmwareUpgradeFindsThePrinterUnderTheLoaderIds() {
        val firmware = file(3000)
        open()
        dart.call("printer", "FirmwareUpgrade", mapOf("handle" to 1, "cFileName" to firmware.path, "ioSettings" to "USB,VID:1FC9,PID:2016"), millis = 0)
        // in Y mode the printer comes back as the loader, under the fixed vendor 8401 and product 28680
        printer.unplug()
        // The loader gets the same four bytes as Print's Y_MODE before it is plugged, and the file
        // is expected on the loader, not on the unplugged printer.
        val loader = object : UsbPrinterStandIn(8401, 28680, "Loader") {
            init { receive(byteArrayOf(0x1B, 0x1F, 'Y'.code.toByte(), 'M'.code.toByte())) }
        }
        loader.plug()
        dart.run(8000) { dart.pushed("ESC_DownloadFile_Response_CallBack").lastOrNull() == 100 }
        assertArrayEquals(firmware.readBytes(), loader.files[firmware.name])
    }

    @Test
    fun refusedOrUnansweredTransferReachesFailure() {
        open()
        dart.call("printer", "downloadFile", mapOf("handle" to 1, "cFileName" to file(UsbPrinterStandIn.FLASH_SIZE + 1).path), millis = 0)
        dart.run(5000) { dart.pushed("ESC_DownloadFileCallBack").isNotEmpty() }
        assertEquals(listOf(-1), dart.pushed("ESC_DownloadFileCallBack"))
        var failure: String? = null
        // Unlike downloadfile, upgradePrinter does not call enterYMode first, and the transfer
        // ends in failure instead of progress.
        Print.upgradePrinter(ByteArray(10), "fw.bin", object : UpgradeListener {
            override fun onProgress(progress: Int) {}
            override fun failure(message: String?) { failure = message }
        })
        assertEquals("printer does not answer", failure)
    }
}
