/*
 * Calls SDK classes directly, without a channel. Board tests plug a new PackagerBoardStandIn
 * before Open, and @After closes the board after each test. Results are checked as return codes (0
 * for success, -1 for failure on board commands), as values read back, and as calls to registered
 * listeners.
 */
package com.evbelor.daily.task

import NorneZo.OPOUtil
import NorneZo.Packager.MotionControl
import NorneZo.Packager.ParamPack
import NorneZo.Printer.PosPrinter
import NorneZo.ScalesOS.ADInfo
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.PackagerBoardStandIn
import standin.UsbPrinterStandIn

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val board by lazy { MotionControl.getInstance(context) }

    @Before
    fun fresh() = freshSdk()

    private fun open(): Boolean {
        PackagerBoardStandIn().plug()
        return board.Open()
    }

    @After
    fun close() = board.Close()

    @Test
    fun posPrinterOpensAndPrints() {
        val printer = UsbPrinterStandIn(0x1fc9, 0x2016, "POS Printer").also { it.plug() }
        val pos = PosPrinter.getInstance(context)
        assertTrue(pos.Open())
        assertTrue(pos.PrintLabelBitmap(Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }))
        // A 9 by 1 black bitmap takes 2 bytes per row. The first holds pixels 0 to 7 as 0xFF (-1),
        // and the second holds pixel 8 as 0x80, with the bits past the width left 0.
        assertArrayEquals(byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 2, 0, 1, 0, -1, 0x80.toByte()), printer.data.toByteArray())
        // the hidden empty request is never written
        assertFalse(pos.RollPaperStatus())
    }

    @Test
    fun motionControlCommandsParametersAndVersions() {
        assertTrue(open())
        assertEquals(0, board.SetPackagStart())
        assertEquals(0, board.SetPackagStep(3))
        val param = ParamPack()
        // Each Int field gets its own value, 1, 2, 3 and so on, so comparing toString after the
        // set and get round trip would show any two fields swapped.
        param.javaClass.declaredFields.filter { it.type == Int::class.java }.forEachIndexed { i, field ->
            ReflectionHelpers.setField(param, field.name, i + 1)
        }
        assertEquals(0, board.SetPackerParam(param))
        val back = ParamPack()
        assertEquals(0, board.GetPackerParam(back))
        assertEquals(param.toString(), back.toString())
        board.SetFanEnable(true)
        board.SetHeatEnable(false)
        assertTrue(board.GetFanEnable())
        assertFalse(board.GetHeatEnable())
        assertEquals(PackagerBoardStandIn.MCU_VERSION, board.GetMcuVersion())
        assertEquals(PackagerBoardStandIn.FPGA_VERSION, board.GetFPGAVersion())
    }

    @Test
    fun sensorListenerHearsOnlyTwoByteAnswers() {
        val heard = mutableListOf<Pair<Int, Int>>()
        board.setOnSensorStatusChangedListener { id, state -> heard.add(id to state) }
        open()
        assertEquals(0, board.GetSensorStatus(5))
        assertEquals(0, board.GetSensorStatus(9))
        // Both queries answer 0, yet only sensor 5 reaches the listener, with state 1.
        assertEquals(listOf(5 to 1), heard)
        assertEquals(0, board.SendPackagerLast())
        assertArrayEquals(byteArrayOf(-1), board.GetRecvPackager())
    }

    @Test
    fun uploadsReportProgressAndNullBytesFail() {
        val progress = mutableListOf<Int>()
        open()
        assertEquals(0, board.UpLoadMcuProgramme(ByteArray(600)) { pos, _ -> progress.add(pos) })
        assertEquals(0, board.UpLoadFpgaProgramme(ByteArray(300)) { pos, _ -> progress.add(pos) })
        // Progress comes in 256-byte steps: 600 bytes give 256, 512, 600, and 300 bytes give 256,
        // 300.
        assertEquals(listOf(256, 512, 600, 256, 300), progress)
        assertEquals(-1, board.UpLoadMcuProgramme(null) { _, _ -> })
    }

    @Test
    fun closedBoardRefusesCommands() {
        open()
        board.Close()
        assertEquals(-1, board.SetPackagStop())
        assertEquals(-1, board.GetSensorStatus(1))
        assertNull(board.GetMcuVersion())
        assertFalse(board.GetFanEnable())
    }

    @Test
    fun failedWritesAreRetriedAndReported() {
        val tries = mutableListOf<Int>()
        // Each call is packed as trys * 10 + maxtry, so 23 is try 2 of 3.
        board.setOnWriteTryChangedListener { trys, maxtry -> tries.add(trys * 10 + maxtry) }
        val standIn = PackagerBoardStandIn().also { it.plug() }
        board.Open()
        standIn.unplug()
        assertEquals(-1, board.SetPackagStart())
        // With the board unplugged after Open, the command answers -1 and the listener hears only
        // tries 2 and 3.
        assertEquals(listOf(23, 33), tries)
    }

    @Test
    fun adInfoParsesTwelveFieldsAndPassesThroughParcel() {
        // Twelve fields; each refused report below leaves them unchanged, so field 4 still reads
        // "100".
        val info = ADInfo("1,0,2,3,100,20,120,1000,500,10,700,650")
        for (report in listOf(null, "", "1,0,2,3,100,20,120,1000,500,10,700", "1,0," + "2".repeat(100) + ",3,100,20,120,1000,500,10,700,650"))
            assertFalse(info.updata(report))
        val parcel = Parcel.obtain().apply { info.writeToParcel(this, 0); setDataPosition(0) }
        // Writing to a Parcel and rebuilding through CREATOR gives an equal toString.
        assertEquals(info.toString(), ADInfo.CREATOR.createFromParcel(parcel).toString())
        assertEquals("100", info.getsNetWeight())
    }

    @Test
    fun appInBackgroundUnlessForeground() {
        val process = ActivityManager.RunningAppProcessInfo().apply { processName = context.packageName }
        val activityManager = shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        activityManager.setProcesses(listOf(process.apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }))
        // Foreground importance counts as not in the background, while cached importance counts as
        // background.
        assertFalse(OPOUtil.isAPPBackground(context))
        activityManager.setProcesses(listOf(process.apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        assertTrue(OPOUtil.isAPPBackground(context))
    }
}
