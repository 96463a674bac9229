/*
 * Bridges a Flutter MethodChannel to two printer back ends: the LabelPrinter passed in serves
 * handle 0, and the static Print API serves every other handle. setMethodCallHandler installs one
 * closure that reads arguments from the call map, picks the back end by "handle", and answers
 * through result, either at once or from a GlobalScope coroutine that does I/O on Dispatchers.IO
 * and replies on Dispatchers.Main. USB opening and firmware upgrade share MainActivity's companion
 * CONTEXT, device and deviceList, refreshing the list through usbJudge.reGetUsbList before
 * matching ids. Progress reaches Dart through invokeMethod in the listener inner classes, so
 * channel must be assigned before setMethodCallHandler runs.
 */
package com.evbelor.daily.task

import NorneZo.Printer.LabelPrinter
import NorneZo.USBInterface
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.content.FileProvider
import com.evbelor.daily.task.MainActivity.Companion.CONTEXT
import com.evbelor.daily.task.MainActivity.Companion.device
import com.evbelor.daily.task.MainActivity.Companion.deviceList
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import print.Print
import print.listener.DownloadListener
import print.listener.UpgradeListener

class FlutterPrinterChannel : Activity() {

    /**
     * Every use goes through ?., so while channel is null, installing the handler and pushing
     * callbacks to Dart all do nothing.
     */
    var channel: MethodChannel? = null
    var useUsb: Boolean = false

    var channelName = FlutterChannelName.printer


    /**
     * labelPrinter answers handle 0 calls, usbJudge refreshes the shared deviceList before USB
     * matching, and activity is used only to launch the APK installer.
     */
    fun setMethodCallHandler(
        activity: Activity, labelPrinter: LabelPrinter, usbJudge: MainActivity.useUsb
    ) {
        channel?.setMethodCallHandler { call, result ->
            Log.d("zzz", "printerInstance -> $labelPrinter")

            when (call.method) {
                "PrinterCreatorS" -> {
                    // A missing "model" key makes the as String cast throw, so the call fails
                    // instead of answering 0.
                    val model = call.arguments<Map<String, Any>>()?.get("model") as String
                    // 1 多联 0
                    if (model == "PM271" || model == "PT271") {
                        result.success(1)
                    } else {
                        result.success(0)
                    }
                }
                "PortOpen" -> {
                    val handle = call.arguments<Map<String, Any>>()?.get("handle") as Int
                    val ioSettings = call.arguments<Map<String, Any>>()?.get("ioSettings") as String

                    var flag = true
                    Log.d("abc", "iosettings $ioSettings handle $handle")
                    // Handle 0 hands the raw ioSettings string to labelPrinter.Open1; any other
                    // handle opens a USB device through Print.PortOpen.
                    if (handle == 0) { // portType - 0 只打标
                        flag = labelPrinter.Open1(ioSettings)
                    } else {
                        // The list is refreshed first so a printer attached after the last scan
                        // can still be matched.
                        usbJudge.reGetUsbList(true)
                        // Ids are rendered as lowercase hex without padding and searched for
                        // ignoring case; vendorId 1155 becomes "483", which "VID_0483" contains.
                        // Every match overwrites device, so the last match in map order wins, and
                        // with no match device keeps whatever it held before.
                        deviceList?.entries?.forEach {
                            // pick the device whose vendor and product id (hex) appear in ioSettings
                            if (ioSettings.contains(
                                    it.value.vendorId.toString(16), true
                                ) && ioSettings.contains(
                                    (it.value.productId.toString(16)), true
                                )
                            ) {
                                device = it.value
                            }
                        }
                        // Only a return of 0 counts as opened; every other value is reported to
                        // Dart as 1.
                        flag = Print.PortOpen(
                            CONTEXT, device
                        ) == 0
                    }
                    Log.d("zzz", "open handle $handle")
                    // 0 = opened, 1 = failed
                    result.success(if (flag) 0 else 1)
                }
                "PortClose" -> {
                    Log.d("zzz", "close")
                    val handle = call.arguments<Map<String, Any>>()?.get("handle") as Int
                    // Handle 0 always reports 0 because Close gives no result to check; other
                    // handles turn PortClose's boolean into 0 for true and 1 for false.
                    val flag = when (handle) {
                        0 -> {
                            labelPrinter.Close() // 只打标
                            0
                        }
                        else -> { // portType = 1  通用/热敏
                            if (!Print.PortClose()) 1 else 0 // 返回 0 成功
                        }
                    }
                    result.success(flag)
                }
                "GetFirmwareVersion" -> {
                    val portType =
                        call.arguments<Map<String, Any>>()?.get("handle") as Int

                    // The label back end has no version query here, so handle 0 yields null and
                    // Dart receives an empty string.
                    val ver = when (portType) {
                        0 -> null // portType = 0 只打标
                        else -> { // portType = 1 通用/热敏
                            Print.getPrinterVision()
                        }
                    }
                    val value = ver?.let {
                        // Keeps the first 12 characters of the decoded reply; a reply shorter than
                        // 12 characters makes substring throw.
                        String(ver).substring(0, 12)
                    } ?: kotlin.run {
                        ""
                    }
                    Log.d("ccc", value)

                    result.success(value)
                }
                "PrintImage" -> {
                    val portType =
                        call.arguments<Map<String, Any>>()?.get("handle") as Int
                    val selectImage =
                        call.arguments<Map<String, Any>>()?.get("imagePath") as String

                    // Handle 0 answers null without printing; other handles decode the file and
                    // answer with PrintBitmap's return value, all synchronously on the calling
                    // thread.
                    when (portType) {
                        0 -> {
                            result.success(null)
                        } // portType = 0 只打标
                        // 通用/热敏
                        else -> {
                            // BitmapFactory.decodeFile returns null when the path cannot be
                            // decoded, and that null is what reaches PrintBitmap.
                            val bitmap = BitmapFactory.decodeFile(selectImage)
                            result.success(Print.PrintBitmap(bitmap, 0, 0))
                        }
                    }
                }
                "downloadFile" -> {
                    val handle = call.arguments<Map<String, Any>>()?.get("handle") as Int
                    val fName = call.arguments<Map<String, Any>>()?.get("cFileName") as String

                    // Outcome reaches Dart only through BillDownloadListener callbacks under
                    // "ESC_DownloadFileCallBack", not through result.
                    if (handle == 0) {
                        return@setMethodCallHandler
                    } else {
                        GlobalScope.launch(Dispatchers.Main) {
                            // Reading the file and sending it run on the IO dispatcher so the main
                            // thread is not blocked by the transfer.
                            withContext(Dispatchers.IO) {
                                Print.downloadfile(
                                    File(fName).readBytes(),
                                    File(fName).name,
                                    BillDownloadListener()
                                )
                            }
                        }
                    }
                }
                "FirmwareUpgrade" -> {
                    val handle = call.arguments<Map<String, Any>>()?.get("handle") as Int
                    val fName = call.arguments<Map<String, Any>>()?.get("cFileName") as String
                    val connectType = call.arguments<Map<String, Any>>()?.get("ioSettings") as String
                    var vid: Int? = null
                    var pid: Int? = null
                    var productName: String? = ""
                    Log.d("iosettings", "${connectType}handle $handle")
                    usbJudge.reGetUsbList(true)
                    // The percent value here is computed in float: index 3 of total 12 gives
                    // 3/12*100 = 25. A total of 0 gives Infinity, which toInt clamps to
                    // Int.MAX_VALUE.
                    val initUpLoadProcessListener =
                        USBInterface.OnUpLoadProcessListener { index, total ->
                            Log.d(
                                "aaa",
                                "inedx  $index" +
                                    "  total $total"
                            )
                            val value = (index.toFloat() / total * 100).toInt()
                            channel?.invokeMethod("ESC_DownloadFile_Response_CallBack", value)
                        }

                    // The matched device's name and ids are saved so the same printer can be
                    // picked out again after it is switched into Y mode and the list is rebuilt.
                    deviceList?.entries?.forEach {
                        if (connectType.contains(it.value.productId.toString(16), true) &&
                            connectType.contains(it.value.vendorId.toString(16), true)
                        ) {
                            device = it.value
                            productName = it.value.productName
                            vid = it.value.vendorId
                            pid = it.value.productId
                        }
                    }
                    // For handle 0, a connectType containing "USB" in any case takes the USB path;
                    // anything else takes a fixed serial port.
                    if (handle == 0) {
                        if (connectType.contains("USB", true)) {
                            GlobalScope.launch(Dispatchers.Main) {
                                // The com.esc.PrinterHelper log, write-log and read-log flags are
                                // switched on before the port is opened and stay on afterwards.
                                com.esc.PrinterHelper.isLog = true
                                com.esc.PrinterHelper.isWriteLog = true
                                com.esc.PrinterHelper.isReadLog = true
                                val portOpen = Print.PortOpen(CONTEXT, device)
                                // Only -1 aborts here, and it does so silently, with no callback
                                // to Dart.
                                if (portOpen == -1)
                                    return@launch
                                Print.enterYMode()
                                // The 2000 ms pause comes between enterYMode and the list refresh,
                                // so the refresh sees the device after the mode switch.
                                delay(2000)
                                usbJudge.reGetUsbList(true)// 这里重新更新一下设备 连接列表
                                Log.d("-----", "name:$productName,vid:$vid,pid$pid")
                                deviceList?.entries?.forEach {
                                    Log.d("-----", "device:${it.value}")
                                    // An entry matches by the saved product name or by one fixed
                                    // vendor/product pair; the last match in list order becomes
                                    // device.
                                    if (it.value.productName == productName || (it.value.vendorId == 8401 && it.value.productId == 28680)) {
                                        Log.d("-----", "find device ture")
                                        withContext(Dispatchers.Main) {
                                            device = it.value
                                        }
                                    }
                                }
                                // The port is reopened on the newly chosen device, and the upgrade
                                // starts only when this open does not return -1.
                                val re = Print.PortOpen(CONTEXT, device)
                                if (re == -1)
                                    return@launch
                                withContext(Dispatchers.IO) {
                                    Print.upgradePrinter(
                                        File(fName).readBytes(), File(fName).name,
                                        LabelUpgradeListener()
                                    )
                                }

                            }
                        } else {
                            // Unlike the USB path, every open here must return exactly 0, and any
                            // other value ends the coroutine without telling Dart.
                            GlobalScope.launch(Dispatchers.Main) {
                                com.esc.PrinterHelper.isLog = true
                                com.esc.PrinterHelper.isWriteLog = true
                                com.esc.PrinterHelper.isReadLog = true
                                val portOpen =
                                    Print.PortOpen(CONTEXT, "Serial,/dev/ttyS4,921600")
                                if (portOpen != 0)
                                    return@launch
                                Print.enterYMode()
                                delay(2000)
                                // After the first enterYMode the same serial port is reopened with
                                // the 115200 setting, switched to Y mode again, and opened a third
                                // time; the upgrade runs only if that third open returns 0.
                                val reOpen =
                                    Print.PortOpen(CONTEXT, "Serial,/dev/ttyS4,115200")
                                Log.d("aaa", "portOpen $portOpen")
                                if (reOpen != 0)
                                    return@launch
                                Print.enterYMode()
                                delay(2000)
                                val re =
                                    Print.PortOpen(CONTEXT, "Serial,/dev/ttyS4,115200")
                                if (re == 0) {
                                    withContext(Dispatchers.IO) {
                                        Print.upgradePrinter(
                                            File(fName).readBytes(), File(fName).name,
                                            LabelUpgradeListener()
                                        )
                                    }
                                }
                            }
                        }
                    } else { // 这里是升级固件
                        // For other handles, enterYMode is sent over whatever port is already
                        // open, before any device lookup.
                        GlobalScope.launch(Dispatchers.Main) {
                            Print.enterYMode()
                            com.esc.PrinterHelper.isLog = true
                            com.esc.PrinterHelper.isWriteLog = true
                            com.esc.PrinterHelper.isReadLog = true
                            delay(2000)
                            usbJudge.reGetUsbList(true)
                            // Any entry with a null or empty productName is taken first, then the
                            // inner loop lets a matching entry override it. The final device is
                            // the last entry matching the saved name, the saved vid/pid or the
                            // fixed pair; with no such entry it is the last nameless entry, and
                            // otherwise the previous device.
                            deviceList?.entries?.forEach {
                                if (it.value.productName.isNullOrEmpty()) {
                                    device = it.value
                                }
                                deviceList?.entries?.forEach {
                                    // The empty if branch means only the else assigns: an entry is
                                    // taken when its name equals productName, its ids equal the
                                    // saved pid and vid, or it has the fixed pair. pid and vid
                                    // stay null when nothing matched earlier, so the id test alone
                                    // never passes then.
                                    if (it.value.productName != productName && !(it.value.productId == pid && it.value.vendorId == vid) && !(it.value.vendorId == 8401 && it.value.productId == 28680)) {
                                    } else
                                        device = it.value
                                }
                            }
                            // A -1 return ends the coroutine before the upgrade, with no callback
                            // to Dart.
                            val re = Print.PortOpen(CONTEXT, device)
                            if (re == -1)
                                return@launch

                            withContext(Dispatchers.IO) {
                                Print.upgradePrinter(
                                    File(fName).readBytes(), File(fName).name,
                                    BillUpgradeListener()
                                )
                            }
                        }
                    }
                }
                "WriteData" -> {
                    val handle =
                        call.arguments<Map<String, Any>>()?.get("handle") as Int

                    val writeData = call.arguments<Map<String, Any>>()?.get("writeData") as ByteArray

                    val ioSettings = call.arguments<Map<String, Any>>()?.get("ioSettings") as String

                    // writeRes is set inside the coroutine and read there too, so its initial -1
                    // is never what Dart receives.
                    var writeRes = -1
                    GlobalScope.launch(Dispatchers.IO) {
                        when (handle) {
                            0 -> {
                                // Reports 0 when WriteData1 returns true and 1 when it returns
                                // false; the number 300 is passed through to WriteData1 as given.
                                writeRes =
                                    if (labelPrinter.WriteData1(
                                            writeData, 300, ioSettings
                                        )
                                    ) 0 else 1
                            } // portType = 0 只打标
                            // 通用/热敏
                            else -> {
                                // Only -1 from Print.WriteData counts as failure; any other
                                // return, including a byte count, reports 0.
                                writeRes = if (Print.WriteData(writeData) == -1) 1 else 0
                            }
                        }
                        print("writeRes $writeRes")

                        // The reply is posted back on the main dispatcher, since Flutter expects
                        // result calls on the platform thread.
                        withContext(Dispatchers.Main) { result.success(writeRes) }
                    }
                }
                "ReadDataExist" -> {
                    // handle is not cast here, so when compares the boxed value with 0 by equals,
                    // and null or any other value takes the Print branch.
                    val portType =
                        call.arguments<Map<String, Any>>()?.get("handle")

                    val ioSettings = call.arguments<Map<String, Any>>()?.get("ioSettings") as String

                    // The bytes read, or whatever the chosen back end returns, go straight to Dart
                    // as the result.
                    GlobalScope.launch(Dispatchers.IO) {
                        val res = when (portType) {
                            0 -> {
                                labelPrinter.ReadData1(600, ioSettings)
                            } // portType = 0 只打标
                            // 通用/热敏
                            else -> {
                                Print.ReadData(600)
                            }
                        }

                        withContext(Dispatchers.Main) { result.success(res) }
                    }
                }
                "ReadWaitData" -> {
                    val writeData = call.arguments<Map<String, Any>>()?.get("writeData") as ByteArray

                    val portType =
                        call.arguments<Map<String, Any>>()?.get("handle")

                    val ioSettings = call.arguments<Map<String, Any>>()?.get("ioSettings") as String

                    // A read follows the write in every case; both branches of each if read the
                    // same way, so the write result changes only the log line.
                    GlobalScope.launch(Dispatchers.IO) {
                        var readData: ByteArray
                        if (portType == 0) {
                            val writeRes = labelPrinter.WriteData1(
                                writeData, 300, ioSettings
                            )
                            if (writeRes) {
                                Log.d("----", "labelPrint success")
                                readData = labelPrinter.ReadData1(600, ioSettings)
                            } else {
                                Log.d("----", "labelPrint fail")
                                readData = labelPrinter.ReadData1(600, ioSettings)
                            }
                        } else {
                            val writeRes = Print.WriteData(writeData)
                            if (writeRes == -1) {
                                Log.d("----", "ESCPrint success")
                                readData = Print.ReadData(600)
                            } else {
                                Log.d("----", "ESCPrint success")
                                readData = Print.ReadData(600)
                            }
                        }
                        // The read bytes are decoded with the platform default charset for logging
                        // only; Dart gets the raw array.
                        Log.d("read", String(readData))
                        withContext(Dispatchers.Main) { result.success(readData) }
                    }
                }
                "GetStatus" -> {
                    val handle = call.arguments<Map<String, Any>>()?.get("handle")
                    val ioSettings = call.arguments<Map<String, Any>>()?.get("ioSettings") as String

                    // Status is always queried through labelPrinter.GetStatus1, and result.success
                    // is called only when handle equals 0.
                    val status = labelPrinter.GetStatus1(ioSettings)
                    Log.d("status:",status.toString())
                    Log.d("iosetting:",ioSettings)
                    if(handle==0){
                        result.success(status)
                    }
                }
                "upgradeApp" -> {
                    val filePath: String = call.arguments<Map<String, Any>>()?.get("filePath") as String
                    Log.d("file", filePath)
                    // Dart receives null as soon as the installer activity is started, without
                    // waiting for the install to finish.
                    installApk(activity, File(filePath))
                    result.success(null)
                }
                else -> result.notImplemented()
            }

        }

    }

    /**
     * Pushes a status code to Dart under "statusChangedCallback"; nothing is sent while channel is
     * null.
     */
    fun statusChanged(status: Int) {
        channel?.invokeMethod("statusChangedCallback", status)
    }

    /**
     * 安装apk
     *
     * @param apkFile
     */
    fun installApk(activity: Activity, apkFile: File?) {
        // FileProvider.getUriForFile needs a provider declared under the authority packageName +
        // ".fileprovider" and throws IllegalArgumentException for a file outside its configured
        // paths; a null apkFile throws at the !!.
        val intent = Intent()
        // FLAG_ACTIVITY_NEW_TASK lets the installer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        //执行動作
        intent.action = Intent.ACTION_VIEW
        //执行的数据类型
        val contentUri = FileProvider.getUriForFile(
            activity,
            activity.packageName + ".fileprovider", apkFile!!
        )
        // These grants let the installer open the content Uri, since it cannot read the app's
        // private file path directly.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        activity.startActivity(intent)
    }


    private fun printHandle(
        channel: MethodChannel,
        arguments: Map<String, Any>,
        result: MethodChannel.Result,
        printer: LabelPrinter
    ) {

    }


    /**
     * Sends download progress to Dart under "ESC_DownloadFileCallBack", posted through
     * runOnUiThread because the Print library may call back off the main thread.
     */
    inner class BillDownloadListener : DownloadListener {


        override fun onProgress(progress: Int) {
            runOnUiThread {
                Log.d("aaa", "BillDownloadListener: call back value,$progress")


                channel?.invokeMethod("ESC_DownloadFileCallBack", progress)
            }
        }

        /**
         * A failure is reported as -1 under the same method name as progress, so Dart tells the
         * two apart by value alone.
         */
        override fun failure(message: String?) {
            runOnUiThread {
                Log.d("aaa", "BillDownloadListener: call back value,$message")
                channel?.invokeMethod(
                    "ESC_DownloadFileCallBack",
                    -1
                )

            }

        }

    }

    /**
     * Relays label-printer upgrade progress under "ESC_DownloadFile_Response_CallBack", the same
     * name the percent listener in FirmwareUpgrade uses.
     */
    inner class LabelUpgradeListener : UpgradeListener {

        override fun onProgress(progress: Int) {
            runOnUiThread {
                Log.d("aaa", "upGradeCallBack: call back value,$progress")
                channel?.invokeMethod(
                    "ESC_DownloadFile_Response_CallBack",
                    progress
                )

            }
        }

        /**
         * The message is logged before the hop to the UI thread, and Dart receives only -1, not
         * the message text.
         */
        override fun failure(message: String?) {
            Log.d("aaa", "upGradeCallBack: call back value,$message")
            runOnUiThread {
                channel?.invokeMethod(
                    "ESC_DownloadFile_Response_CallBack",
                    -1
                )
            }
        }
    }


    /**
     * Sends the same method name and the same payloads as LabelUpgradeListener, so Dart cannot
     * tell which upgrade path produced a callback.
     */
    inner class BillUpgradeListener : UpgradeListener {

        override fun onProgress(progress: Int) {
            runOnUiThread {
                Log.d("aaa", "upGradeCallBack: call back value,$progress")
                channel?.invokeMethod(
                    "ESC_DownloadFile_Response_CallBack",
                    progress
                )

            }
        }

        override fun failure(message: String?) {
            Log.d("aaa", "upGradeCallBack: call back value,$message")
            runOnUiThread {
                channel?.invokeMethod(
                    "ESC_DownloadFile_Response_CallBack",
                    -1
                )
            }
        }
    }

    /**
     * Each byte becomes two uppercase hex digits and a space; Formatter prints a negative Byte by
     * adding 256, so {0x1B, -1} gives "1B FF ".
     */
    fun bytetohex(data: ByteArray): String {
        // data.size is only the starting capacity; at three characters per byte the builder grows
        // as it fills.
        val builder = StringBuilder(data.size)

        for (i in 0 until (data.size)) {
            builder.append(String.format("%02X ", data[i]))
        }
        return builder.toString()
    }
}
