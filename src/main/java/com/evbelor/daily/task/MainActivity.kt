/*
 * Hosts the Flutter UI and connects two method channels to the native scale and label-printer SDK
 * instances when the engine is configured. onCreate stores the application context in the
 * companion's CONTEXT. configureFlutterEngine then builds a useUsb callback and binds each
 * channel's MethodChannel on the engine's messenger. It hands the SDK instances, plus the callback
 * for the printer, to the channel handlers and registers a weight listener. The companion's
 * deviceList holds the latest USB device map, which getUsbDevice replaces.
 */
package com.evbelor.daily.task

import NorneZo.Printer.LabelPrinter
import NorneZo.ScalesOS.ScalesSDK
import NorneZo.ScalesOS.WeightInfo
import android.annotation.SuppressLint
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap
import kotlin.properties.Delegates

class MainActivity : FlutterActivity() {


    companion object{
       /**
        * Delegates.notNull makes any read before onCreate assigns this throw
        * IllegalStateException.
        */
       var CONTEXT: Context by Delegates.notNull()
       @SuppressLint("StaticFieldLeak")
       var device: UsbDevice?=null
       var deviceId:Int =0
       @SuppressLint("StaticFieldLeak")
       var mUsbManager: UsbManager? = null
       /**
        * Starts null because mUsbManager is still null when this initializer runs; only
        * getUsbDevice fills it later.
        */
       var deviceList: HashMap<String, UsbDevice>? = mUsbManager?.deviceList
       var USB_SERVICE: String = Context.USB_SERVICE
    }

    private var mStatusChangedListener: LabelPrinter.OnStatusChangedListener? = null
    /**
     * Lazy, so the SDK instance is fetched with this activity on first use, which is inside
     * configureFlutterEngine.
     */
    private val scaleInstance: ScalesSDK by lazy{
        ScalesSDK.getInstance(this)
    }

    @SuppressLint("ServiceCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CONTEXT = applicationContext
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private val printerInstance: LabelPrinter by lazy{
        LabelPrinter.getInstance(this)
    }

    private val scaleChannel: FlutterScaleChannel by lazy{
        FlutterScaleChannel()
    }

    private val printerChannel: FlutterPrinterChannel by lazy{
        FlutterPrinterChannel()
    }

    /**
     * Looks up a fresh UsbManager and replaces deviceList with its current device map, keyed by
     * device name; the local variable shadows the companion's mUsbManager, which stays null.
     */
    fun getUsbDevice(){
      var mUsbManager = getSystemService(USB_SERVICE) as UsbManager
      deviceList = mUsbManager.deviceList
      Log.d("aaa",deviceList.toString())

    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
       // Created first so the same callback object can be handed to the printer channel below.
       val usb = useUsb()
        super.configureFlutterEngine(flutterEngine)
        Log.d("zzz","---LabelPrinter.OnStatusChangedListener")
        // Each channel gets a MethodChannel on the engine's messenger under its own channelName
        // before its handler is attached.
        this.scaleChannel.channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, this.scaleChannel.channelName)
        this.scaleChannel.setMethodCallHandler(this.scaleInstance)
        this.printerChannel.channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, this.printerChannel.channelName)
        this.printerChannel.setMethodCallHandler(this, this.printerInstance,usb)
        Log.d("aaa","$printerChannel.useUsb")
        // Every WeightInfo the scale reports is forwarded to Flutter through
        // scaleChannel.weightChanged.
        this.scaleInstance.setWeightChangedListener { info: WeightInfo ->
            Log.d("zzz","weightListener")
            this.scaleChannel.weightChanged(info) }

    }

    // Refreshes the USB device list when the printer channel asks for it
    inner class useUsb : upgrade {
        /**
         * A false argument does nothing; true replaces the companion's deviceList.
         */
        override fun reGetUsbList(useUsb: Boolean){
            if (useUsb) { getUsbDevice() }
        }
    }
}
