// The SDK's example: its classes that the app does not reach, on the stand-in devices.
package start

import NorneZo.OPOUtil
import NorneZo.Packager.MotionControl
import NorneZo.Packager.ParamPack
import NorneZo.Printer.LabelPrinter
import NorneZo.Printer.PosPrinter
import NorneZo.ScalesOS.ADInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PackagerBoardStandIn
import standin.UsbPrinterStandIn

/**
 * The SDK's example (the library's start): it makes the SDK calls that the app does not reach
 * on the stand-in printer and packager board and prints each result.
 * Run: mvn test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val printer = UsbPrinterStandIn(0x1fc9, 0x2016, "POS Printer").also { it.plug() }
        val pos = PosPrinter.getInstance(context)
        println("PosPrinter Open: ${pos.Open()}")
        val bitmap = Bitmap.createBitmap(12, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        println("PosPrinter PrintLabelBitmap 12x2: ${pos.PrintLabelBitmap(bitmap)}, printer holds ${printer.data.toByteArray().contentToString()}")
        println("PosPrinter RollPaperStatus: ${pos.RollPaperStatus()}")

        val label = LabelPrinter.getInstance(context)
        println("LabelPrinter Open: ${label.Open()}")
        printer.data.reset()
        println("LabelPrinter PrintLabelBitmap 12x2: ${label.PrintLabelBitmap(bitmap)}, printer holds ${printer.data.toByteArray().contentToString()}")
        val programme = File(context.filesDir, "label.bin").apply { writeBytes(ByteArray(1500)) }
        println("LabelPrinter UpLoadProgram: ${label.UpLoadProgram(programme.path) { pos, size -> println("label $pos/$size") }}")

        PackagerBoardStandIn().plug()
        val board = MotionControl.getInstance(context) { println("status changed: $it") }
        board.setOnSensorStatusChangedListener { id, state -> println("sensor $id state $state") }
        board.setOnRecvPackageListener { sta, cmd, recv -> println("package $cmd (sta $sta): ${recv.size} bytes") }
        println("MotionControl Open: ${board.Open()}")
        println("SetEnableLog: ${board.SetEnableLog(false, context.filesDir.path)}")
        println("SetPackagStart: ${board.SetPackagStart()}, SetPackagStep(3): ${board.SetPackagStep(3)}")
        val param = ParamPack().apply { setHeat_temperature(180); setFilm_width(400); setPack_speed(12); setNeed_grab_bar(1) }
        println("SetPackerParam: ${board.SetPackerParam(param)}")
        val back = ParamPack()
        println("GetPackerParam: ${board.GetPackerParam(back)}, equal to what was set: ${back.toString() == param.toString()}")
        println("SetFanEnable(true): ${board.SetFanEnable(true)}, GetFanEnable: ${board.GetFanEnable()}")
        println("SetHeatEnable(false): ${board.SetHeatEnable(false)}, GetHeatEnable: ${board.GetHeatEnable()}")
        println("GetMcuVersion: ${board.GetMcuVersion()}, GetFPGAVersion: ${board.GetFPGAVersion()}")
        println("GetSensorStatus(5): ${board.GetSensorStatus(5)}")
        println("UpLoadMcuProgramme: ${board.UpLoadMcuProgramme(ByteArray(600)) { pos, size -> println("mcu $pos/$size") }}")
        println("UpLoadFpgaProgramme: ${board.UpLoadFpgaProgramme(ByteArray(300)) { pos, size -> println("fpga $pos/$size") }}")
        board.Close()
        println("after Close, SetPackagStop: ${board.SetPackagStop()}")

        val info = ADInfo("1,0,2,3,100,20,120,1000,500,10,700,650")
        val parcel = Parcel.obtain().apply { info.writeToParcel(this, 0); setDataPosition(0) }
        println("ADInfo through a Parcel: ${ADInfo.CREATOR.createFromParcel(parcel)}")
        println("OPOUtil.isAPPBackground: ${OPOUtil.isAPPBackground(context)}")
    }
}
