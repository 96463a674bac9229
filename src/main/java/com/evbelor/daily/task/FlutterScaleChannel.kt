/*
 * Connects Flutter method calls on the scale channel to a ScalesSDK instance and sends scale
 * events back to Flutter. The caller must assign channel before calling setMethodCallHandler,
 * because registration and every outgoing invokeMethod use safe calls and quietly do nothing while
 * it is null. Each incoming method name maps to one SDK call, and that call's return value becomes
 * the reply; unknown names get notImplemented. The firmware download runs in a background
 * coroutine, forwards progress through upGradeCallBack on the main thread, and replies once it
 * finishes. weightChanged pushes each weight reading to Flutter as one comma-joined string.
 */
package com.evbelor.daily.task

import NorneZo.ScalesOS.ScalesSDK
import NorneZo.ScalesOS.WeightInfo
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FlutterScaleChannel {

    /**
     * Holds the scale channel name string; the MethodChannel itself is supplied separately through
     * channel.
     */
    var channelName = FlutterChannelName.scale
    /**
     * Stays null until assigned from outside, and while null no handler is registered and no
     * events are sent.
     */
    var channel:MethodChannel? = null

    @OptIn(DelicateCoroutinesApi::class)
    fun setMethodCallHandler(scaleInstance:ScalesSDK) {

        // Registers one handler for all method names, and it replaces any handler already set on
        // this channel.
        channel?.setMethodCallHandler { call, result ->
            when(call.method) {
                "OPO_Zero" -> {
                    val res = scaleInstance.Zero()
                    Log.d("aaa",res.toString())
                    result.success(res)
                }
                "OPO_ReadResultCacheA" -> {
                    // GetResult is called twice, so the logged value and the reply come from
                    // separate reads.
                    Log.d("aaa",scaleInstance.GetResult().toString())
                    result.success(scaleInstance.GetResult())
                }
                "OPO_Tare" -> {
                    result.success(scaleInstance.Tare())
                }
                "exitTare" -> {
                    result.success(scaleInstance.ExitTare())
                }
                "OPO_SetAutoMode" -> {
                    // SetAutoMode is called on the ScalesSDK class itself, not on scaleInstance.
                    result.success(ScalesSDK.SetAutoMode())
                }
                "OPO_PreTare" -> {
                    // Expects a map whose "integer" key holds the pre-tare value, and the cast
                    // below requires that key to be present.
                    val map = call.arguments<Map<*,Int>>()
                    val res = map?.get("integer")
                    result.success(scaleInstance.PreTare(res as Int))
                }
                "OPO_Close" -> {
                    result.success(scaleInstance.Close())
                }
                "OPO_Open" -> {
                    val map = call.arguments<Map<*,String>>()
                    val sname = map?.get("sname")
                    // An empty or missing "sname" falls back to the path "dev/ttyS0"; Open's
                    // Boolean passes through resultJudge, so Flutter receives 1 or 0.
                    result.success(if(sname == "" || sname == null) resultJudge(scaleInstance.Open(File("dev/ttyS0"))) else {
                        resultJudge(scaleInstance.Open(File(sname)))
                    })
                }
                "OPO_ModuleSendA" -> {
                    // Requires Int values for "cmd", "cmdPara" and "dataLength", while "lpData" is
                    // optional and becomes null when absent.
                    val map = call.arguments<Map<*,Any>>()
                    val cmd = map?.get("cmd") as Int

                    val cmdPara = map!!.get("cmdPara") as Int
                    val lpData = if(map!!.get("lpData")!= null)map?.get("lpData") as ByteArray else null
                    val datalen = map!!.get("dataLength") as Int

                    var res = ""
                    // Any exception from the send is caught and leaves res as an empty string, so
                    // Flutter receives "" instead of an error.
                    try {
                        res = scaleInstance.OPOModuleSend(cmd, cmdPara,lpData,  datalen)
                    }catch (e:Exception) {

                    }
                    Log.d("aaa",res)
                    result.success(res)
                }
                "OPO_ModuleSend" -> {
                    // Behaves like OPO_ModuleSendA, adding one extra log line.
                    val map = call.arguments<Map<*,Any>>()
                    val cmd = map?.get("cmd") as Int
                    val cmdPara = map!!.get("cmdPara") as Int
                    val lpData = if(map!!.get("lpData")!=null) map?.get("lpData") as ByteArray else null
                    val datalen = map!!.get("dataLength") as Int
                    var res = ""

                    try {
                        res = scaleInstance.OPOModuleSend(cmd, cmdPara,lpData,  datalen)
                    }catch (e:Exception) {

                    }
                    Log.d("zzz","res $res")

                    Log.d("aaa",res)
                    result.success(res)
                }
                "getVersion" -> {
                    result.success(BuildConfig.VERSION_NAME)
                }
                "OPO_DownloadProgramme" -> {
                    Log.d("aaa", "setMethodCallHandler: ")
                    val map = call.arguments<Map<*, String>>()
                    Log.d("aaa", " map $map")
                    val path = map?.get("FileName") as String
                    Log.d("aaa", " FileName - ${path}")
                    // The bytes read here go only to the log, and DownLoadProgram receives the
                    // path.
                    val file = File(path).readBytes()
                    Log.d("aaa",file.toString())
                    // The download runs off the main thread; progress reaches Flutter through
                    // To_Flutter_FirmwareProgressCallBack and the result is the reply once it ends.
                    GlobalScope.launch  {
                        // Obtains the SDK through getInstance with MainActivity.CONTEXT rather
                        // than using scaleInstance, and its callback reports code, index and
                        // total.
                        val res = ScalesSDK.getInstance(MainActivity.CONTEXT).DownLoadProgram(path) { code, index, total ->
                            val callBackMsg ="aaa code $code  indecx $index total $total"
                            print(callBackMsg)
                            // progress is forwarded to Flutter on the main thread
                            GlobalScope.launch(Dispatchers.Main) {
                                upGradeCallBack(code, index, total)
                            }
                        }
                        // The reply is posted on Dispatchers.Main after DownLoadProgram returns,
                        // so Flutter receives it on the main thread.
                        GlobalScope.launch(Dispatchers.Main) { result.success(res) }
                    }
                }
                "upgradeApp" -> {
                    val map = call.arguments<Map<*, Any>>()
                    val path = map?.get("FilePath") as String
                    val file = File(path)
                    installApk(MainActivity.CONTEXT,file)
                    // Replies null right after the installer activity starts, without waiting for
                    // the install to finish.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

     fun upGradeCallBack(code :Int,index:Int,total:Int) {
        Log.d("aaa", "upGradeCallBack: call back value$code,$index,$total")
        // Sends a map, for example code 0, index 3, total 10 for the third of ten progress steps.
        channel?.invokeMethod("To_Flutter_FirmwareProgressCallBack", mapOf("code" to code,"index" to index,"total" to total))
        //通过channel 回传每一个的个数据
    }

    fun installApk(context: Context, file: File) {
        // The authority is the package name plus ".fileprovider", so the manifest must declare a
        // FileProvider with that authority whose paths cover file, or getUriForFile throws
        // IllegalArgumentException.
        val apkUri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file
        )

        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets a non-Activity context start the installer, and the read grant lets the
        // installer open the content URI.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    /**
     * Maps true to 1 and false to 0 for Flutter.
     */
    fun resultJudge( res:Boolean):Int {
        return if(res) 1 else 0
    }



    fun weightChanged(weightInfo: WeightInfo) {
        Log.d("zzz", "weightChange")
        // Sends thirteen fields in a fixed order from mode through flag, joined by commas; Flutter
        // must split them in the same order, for example "1,0,...,0".
        channel?.invokeMethod(
            "To_Flutter_SetModuleCallBack","${weightInfo.mode}" +
                    ",${weightInfo.status}" +
                    ",${weightInfo.zero}" +
                    ",${weightInfo.unit}" +
                    ",${weightInfo.netWeight}" +
                    ",${weightInfo.tareWeight}" +
                    ",${weightInfo.grossWeight}" +
                    ",${weightInfo.netWei10X}" +
                    ",${weightInfo.tempR_Ad}" +
                    ",${weightInfo.zeroAd}" +
                    ",${weightInfo.originalAD}" +
                    ",${weightInfo.adFilter}" + 
                    ",${weightInfo.flag}"

        )
        Log.d("abc ->" ,weightInfo.toString())
    }

}
