/*
 * Manages one USB printer-class connection for subclasses: it finds a matching device, claims its
 * interface, keeps its bulk IN and OUT endpoints, and offers blocking write and read calls on
 * them. The constructor registers the object for attach and detach broadcasts, so hot-plug events
 * reopen or drop the connection. sDevice filters which devices Open accepts, and USBOpenFlag
 * records that an open has succeeded. WriteData reopens and retries after failed transfers, and
 * neither WriteData nor ReadData does anything until an Open has succeeded.
 */
package NorneZo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

abstract public class USBInterface extends BroadcastReceiver {

    public interface OnUpLoadProcessListener {
        void onUpLoadProcess(int pos, int size);
    }

    /*上传进度回调*/
    private void onUploadProgramme(Object proc, int curpos, int fileSize) {
        if (proc != null) {
            try {
                ((OnUpLoadProcessListener) proc).onUpLoadProcess(curpos, fileSize);
            } catch (Exception ex) {
                Log.d(TAG, "onUploadProgramme Exception: " + ex.toString());
            }
        }
    }

    private static final String TAG = "USBInterface";

    /**
     * Action placed on the permission PendingIntent; the receiver registered in the constructor
     * listens only for attach and detach.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;


    /** 推出方式 重连3次,尝试重连退出 */
    private int ResetUSBTryCnt = 0;


    /*获取打印机厂商标识*/
    public void setsDevice(String sDevice) {
        // A new filter does not affect an open connection; it applies to the next Open and the
        // next detach check.
        this.sDevice = sDevice;
    }
    /**
     * Empty means Open takes the first printer found and stores that device's id here. Otherwise
     * it holds comma-separated fragments, which Open and onReceive match as substrings.
     */
    private String sDevice = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Events are ignored until an Open has succeeded, because USBOpenFlag becomes true only
        // there and Close leaves it set.
        try {
            /*取消USB*/
            if (USBOpenFlag == null || !USBOpenFlag) return;
            /*拔出报告，关闭USB*/
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                OPOUtil.WriteLog(USBName + "USB DETACHED");
                // On detach the remaining printers are rescanned. If any listed device still
                // contains any sDevice fragment the connection is kept, otherwise it is closed;
                // with sDevice 'Vid_10Pid_20' and 'Vid_10Pid_20&X' still listed, the event is
                // treated as another device leaving.
                String[] strDevice = getPrinterList();
                boolean isFind = false;
                for (int i = 0; i < strDevice.length; i++) {
                    for (String part : sDevice.split(",")) {
                        // isFind is not reset inside the loops, so the first match anywhere ends
                        // the search.
                        if (strDevice[i].indexOf(part) >= 0) isFind = true;
                    }
                    if (isFind) break;
                }
                if (isFind) return;
                myDeviceConnection.close();
                myDeviceConnection = null;
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                OPOUtil.WriteLog(USBName + "USB ATTACHED");
                /*第一次连接*/
                if (myDeviceConnection == null) {
                    // Open is public, so in a subclass that overrides it this call runs the
                    // override.
                    Open();
                }
            }
        } catch (Exception ex) {
            OPOUtil.WriteLog(USBName + "onReceive Exception:" + ex.toString());
        }
    }

    /** 外接打印机*/
    public String[] getPrinterList() {
        List<String> list = new ArrayList<>();
        list.clear();
        for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                // Only printer-class interfaces count. Permission is requested as a side
                // effect. A device with several printer interfaces is listed once per interface.
                if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    if (!mUsbManager.hasPermission(usbDevice)) {
                        mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                    }
                    // Entries use the same 'Vid_<vendor>Pid_<product>&<name>' form that Open
                    // matches against sDevice.
                    list.add("Vid_" + usbDevice.getVendorId() + "Pid_" + usbDevice.getProductId() + "&" + usbDevice.getProductName());
                }
            }
        }
        OPOUtil.WriteLog(USBName + "USB List:" + list.toString());
        return list.toArray(new String[list.size()]);
    }


    /**
     * Registers this object as a receiver on the given context; no method here unregisters it.
     */
    public USBInterface(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(this, filter);
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // From API 28 the PendingIntent is created immutable; newer Android releases reject
        // PendingIntents that set no mutability flag.
        if (Build.VERSION.SDK_INT >= 28) {
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
        } else {
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        }
    }


    /**
     *找到设备后打开Usb设备，获取读写端点，并发送和接收数据。
     */
    private UsbDeviceConnection myDeviceConnection;
    /**
     * Bulk endpoints of the claimed interface; both are cleared at the start of each Open and by
     * Close.
     */
    private UsbEndpoint epBulkOutWrite, epBulkInRead;

    /**USB打开标志，命令发送BUSY*/
    private Boolean USBOpenFlag = false;
    /**USB名称 */
    private String USBName = "";

    /**
     * 打开USB
     */
    public boolean Open() {
        try {
            // Endpoints are cleared first so that none are left over from an earlier device.
            epBulkOutWrite = null;
            epBulkInRead = null;
            for (UsbDevice usb : mUsbManager.getDeviceList().values()) {
                for (int iNo = 0; iNo < usb.getInterfaceCount(); iNo++) {
                    UsbInterface intf = usb.getInterface(iNo);
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        String sSerialNumber = "Vid_" + usb.getVendorId() + "Pid_" + usb.getProductId() + "&" + usb.getProductName();
                        // Each sDevice fragment is tested as a substring, and one match is enough;
                        // the fragment 'Vid_10Pid_2' accepts both product 20 and product 21 of
                        // vendor 10.
                        if (!sDevice.isEmpty()) {
                            boolean isFind = false;
                            String[] strDevice = sDevice.split(",");
                            for (int i = 0; i < strDevice.length; i++) {
                                if (sSerialNumber.indexOf(strDevice[i]) >= 0) isFind = true;
                            }
                            if (isFind == false) continue;
                        }
                        // Permission is only requested here; the answer arrives later, and this
                        // pass goes on without waiting for it.
                        if (!mUsbManager.hasPermission(usb)) {
                            mUsbManager.requestPermission(usb, mPermissionIntent);
                        }

                        // If an interface has several bulk endpoints in one direction, the last
                        // one listed is kept.
                        for (int iEp = 0; iEp < intf.getEndpointCount(); iEp++) {
                            UsbEndpoint ep = intf.getEndpoint(iEp);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                    epBulkInRead = ep;
                                } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    epBulkOutWrite = ep;
                                }
                            }
                        }
                        UsbDeviceConnection conn = mUsbManager.openDevice(usb);
                        // claimInterface with force true detaches any kernel driver bound to the
                        // interface. The first device that opens and claims successfully ends the
                        // scan.
                        if (conn != null && conn.claimInterface(intf, true)) {
                            myDeviceConnection = conn;
                            USBOpenFlag = true;
                            USBName = usb.getProductName() + ": ";
                            // With no filter, the opened device's full id becomes the filter, so
                            // later reopens and detach checks stay with this device.
                            if (sDevice.isEmpty()) sDevice = sSerialNumber;
                            OPOUtil.WriteLog(USBName + "USB Open True");
                            return true;
                        }
                        // A failed claim closes the connection and the scan moves on to the next
                        // interface.
                        if (conn != null) conn.close();
                    }
                }
            }
        } catch (Exception ex) {
            OPOUtil.WriteLog(USBName + "USB Open Exception:" + ex.toString());
            return false;
        }
        return false;
    }

    /** 关闭USB */
    public void Close() {
        // USBOpenFlag stays true, so a WriteData call after Close reopens the device by itself.
        if (myDeviceConnection != null) {
            epBulkInRead = null;
            epBulkOutWrite = null;
            myDeviceConnection.close();
            myDeviceConnection = null;
        }
    }



    /** 写数据到USB */
    public synchronized boolean WriteData(byte[] buffer) {
        // Default timeout of 5000 ms per bulk transfer.
        return WriteData(buffer, 5000);
    }

    /** 写数据到USB */
    public synchronized boolean WriteData(byte[] buffer, int iDelayTick) {
        // Nothing is sent before an Open has succeeded, and a dropped connection is reopened
        // first.
        if (buffer == null || USBOpenFlag == false) return false;
        if (myDeviceConnection == null || epBulkOutWrite == null) {
            if (!Open()) return false;
        }
        /** USB打开成功，写入数据 */
        try {
            for (int left = 0; left < buffer.length; ) {
                // Each pass sends everything not yet transferred; if the device takes 64 of 100
                // bytes, the remaining 36 go on the next pass.
                int right = buffer.length - left;
                if (USBOpenFlag == false) return false;
                byte[] sendByte = new byte[right];//保证收到头尾的完整数据包
                System.arraycopy(buffer, left, sendByte, 0, sendByte.length);
                // -1 remains when bulkTransfer throws, so an exception is handled like a failed
                // transfer.
                int transferred = -1;
                try {
                    transferred = myDeviceConnection.bulkTransfer(epBulkOutWrite, sendByte, sendByte.length, iDelayTick);
                    OPOUtil.WriteLog(USBName + "USB WriteData transferlen:" + transferred);
                } catch (Exception ex) {
                    OPOUtil.WriteLog(USBName + "USB WriteData transferlen Exception:" + ex.toString());
                }
                // A negative result, or nothing accepted on the first pass, closes and reopens the
                // link and resends the whole buffer with a third of the timeout: 5000, then 1666,
                // then 555 ms. The third failure brings ResetUSBTryCnt to 3, which resets it and
                // returns false; a failed reopen returns false without touching the count.
                if (transferred < 0 || (left == 0 && transferred == 0)) {
                    myDeviceConnection.close();
                    myDeviceConnection = null;
                    if (!Open()) return false;
                    if (++ResetUSBTryCnt < 3) {
                        return WriteData(buffer, iDelayTick / 3);
                    } else {
                        ResetUSBTryCnt = 0;
                        return false;
                    }
                }
                left += transferred;
                if (left >= buffer.length) {
                    // Success clears the retry count, so the next call again gets three attempts.
                    ResetUSBTryCnt = 0;
                    return true;
                }
            }
        } catch (Exception ex) {
            OPOUtil.WriteLog(USBName + "USB WriteData Exception:" + ex.toString());
        }
        return false;
    }

    /** 读数据从USB */
    public byte[] ReadData() {
        // Default wait of 500 ms.
        return ReadData(500);
    }

    public byte[] ReadData(int millis) {
        // null means no open connection; an empty array means nothing arrived in time.
        if (myDeviceConnection == null || epBulkInRead == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // At most one packet is returned per call, limited to the endpoint's max packet size.
            int cnt = epBulkInRead.getMaxPacketSize();
            byte[] buffer = new byte[cnt];
            long t = SystemClock.uptimeMillis() ;
            // The deadline is checked only between transfers, and each transfer can block up to
            // 1000 ms, so a call with millis 10 can take about a second.
            while (SystemClock.uptimeMillis() - t < millis) {
                int rdLen = myDeviceConnection.bulkTransfer(epBulkInRead, buffer, cnt, 1000);
                if (rdLen > 0) {
                    bos.write(buffer, 0, rdLen);
                    break;
                }
            }
            return bos.toByteArray();
        } catch (Exception ex) {
            // Any exception drops the connection, so ReadData returns null until a later WriteData
            // or Open reopens it.
            if (myDeviceConnection != null) {
                myDeviceConnection.close();
                myDeviceConnection = null;
            }
            OPOUtil.WriteLog(USBName + "USB ReadData Exception:" + ex.toString());
        }
        return null;
    }
}
