/*
 * Drives a control board through a native library over the USB link inherited from USBInterface.
 * One shared instance comes from getInstance, and its constructor starts a background thread that
 * feeds every chunk read from USB into native RecvBytes while isOpenFlag is set. Commands go out
 * through native methods that return status codes. Static listener slots receive status, retry,
 * sensor and packet callbacks. Firmware uploads write the supplied bytes to a temporary file and
 * hand its path to native code.
 */
package NorneZo.Packager;

import NorneZo.USBInterface;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MotionControl extends USBInterface {

    static {
        // Loads the native library when the class is first used, before any native method can run;
        // if the library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("oposcalessdk");
    }

    private static final String TAG = "liboposcalessdk";
    /**
     * Context from the first construction; later getInstance calls with another context do not
     * replace it. Used to find the external files directory for uploads.
     */
    private static Context mcontext;
    private static MotionControl instance;
    /**
     * volatile because the reader thread polls it while OpenUSB and CloseUSB write it from other
     * threads.
     */
    private static volatile boolean isOpenFlag = false;


    private MotionControl(Context context) {
        super(context);
        mcontext = context;
        // The reader thread loops for the life of the process; nothing here stops or joins it.
        Thread mthread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] start ={-67, 0x06, (byte) 0x80,0x40, (byte) 0x80, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, -67,(byte)0xFE};
                Log.d(TAG, "run: recv");
                // A fixed byte sequence goes to RecvBytes once, before any USB data, as if it had
                // been received.
                RecvBytes(start, start.length);
                while (true) {
                    try {
                        while (isOpenFlag == true) {
                            // Calls the base-class ReadData with a 10 ms budget, though one bulk
                            // transfer inside it can block up to 1000 ms; a null result (no
                            // connection) and an empty one (nothing arrived) are both skipped.
                            byte[] buffer = MotionControl.super.ReadData(10);
                            if (buffer == null || buffer.length <= 0) continue;
                            RecvBytes(buffer, buffer.length);
                        }
                        // While the link is closed the thread checks isOpenFlag every 100 ms
                        // instead of spinning.
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        // Errors from reading or from RecvBytes are logged and the outer loop
                        // continues, so one bad read does not end reception.
                        Log.d(TAG, "OpenUSB Exception:" + ex.toString());
                    }
                }
            }
        });
        mthread.start();
    }


    /**
     * The listener slots are static, so each holds a single listener for the whole class; setting
     * a new one replaces the previous one.
     */
    private static OnStatusChangedListener mStatusChangedListener;
    private static OnWriteTryChangedListener mWriteTryChangedListener;
    private static OnSensorStatusChangedListener mOnSensorStatusChangedListener;
    private static OnRecvPackageListener mOnRecvPackageListener;

    public interface OnStatusChangedListener {
        void onStatusChanged(int sta);
    }

    public interface OnWriteTryChangedListener {
        void onWriteTryChanged(int trys, int maxtry);
    }



    /**
     * These dispatch helpers call a listener only when one is set, and they log any exception it
     * throws instead of passing it on.
     */
    private void onStatusChanged(int sta) {
        if (mStatusChangedListener != null) {
                try {
                    mStatusChangedListener.onStatusChanged(sta);
                } catch (Exception ex) {
                    Log.d(TAG, "onStatusChanged Exception: " + ex.toString());
                }
        }
    }

    private void onWriteTryChanged(int trys, int maxtry) {
        if (mWriteTryChangedListener != null) {
                try {
                    mWriteTryChangedListener.onWriteTryChanged(trys, maxtry);
                } catch (Exception ex) {
                    Log.d(TAG, "onWriteTryChanged Exception: " + ex.toString());
                }
        }
    }

    private void onRecvPackageChanged(int sta, int cmd, byte[] recv) {
        Log.d(TAG,"onRecvPackageChanged: "+sta);
        if (mOnRecvPackageListener != null) {
            try {
                mOnRecvPackageListener.onRecvPackage(sta,cmd,recv);
            } catch (Exception ex) {
                Log.d(TAG, "onRecvPackageChanged Exception: " + ex.toString());
            }
        }
    }



    public interface OnSensorStatusChangedListener {
        void onSensorStatus(int sensoId, int sensoSta);
    }

    public interface OnRecvPackageListener {
        void onRecvPackage(int sta, int cmd, byte[] recv);
    }


    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        mStatusChangedListener = listener;
    }
    public void setOnWriteTryChangedListener(OnWriteTryChangedListener sta){
        mWriteTryChangedListener = sta;
    }
    public void setOnSensorStatusChangedListener(OnSensorStatusChangedListener listener) {
        mOnSensorStatusChangedListener = listener;
    }
    public void setOnRecvPackageListener(OnRecvPackageListener listener) {
        mOnRecvPackageListener = listener;
    }


    /**
     * 获取SDK主控板实例
     */
    public static synchronized MotionControl getInstance(Context context) {
        // synchronized keeps two threads from each building an instance and starting two reader
        // threads.
        if (instance == null) {
            instance = new MotionControl(context);
        }
        return instance;
    }

    /**
     * 获取SDK主控板实例
     */
    public static synchronized MotionControl getInstance(Context context, OnStatusChangedListener listener) {
        // Replaces the status listener on every call, even when the instance already exists.
        mStatusChangedListener = listener;
        return getInstance(context);
    }



    /**
     * 打开USB
     * @param ven USB Vid
     * @param pro USB Pid
     * @return true/false
     */
    private boolean OpenUSB(int ven, int pro) {
        // Open matches this string as a substring of 'Vid_<vendor>Pid_<product>&<product name>'.
        // For vendor 10 and product 20 the filter is 'Vid_10Pid_20&GD32', so only a device whose
        // product name starts with GD32 is accepted.
        this.setsDevice("Vid_" + ven + "Pid_" + pro + "&GD32");
        // Closing first drops any earlier connection and clears isOpenFlag, so the reader thread
        // stops reading before the new open.
        CloseUSB();
        // super.Open() runs the Java device scan in USBInterface, while an unqualified Open() here
        // would run the native override declared below.
        isOpenFlag = super.Open();
        return isOpenFlag;
    }

    /** 关闭USB */
    private void CloseUSB() {
        isOpenFlag = false;
        super.Close();
    }


    /**
     * 升级MCU程序
     * @param mcuBytes 字节流数据，字节数组
     * @param proc 回调
     * @return 状态码
     */
    public int UpLoadMcuProgramme(byte[] mcuBytes, OnUpLoadProcessListener proc) {
        try {
            // getExternalFilesDir can return null; the resulting NullPointerException is caught
            // below and -1 is returned.
            File mcuTmp = new File(mcontext.getExternalFilesDir(null).toString() + "/mcuTmp.bin");
            if(mcuTmp.exists())
                mcuTmp.delete();
            FileOutputStream fos = new FileOutputStream(mcuTmp);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // Closing the buffered stream flushes it, so the file is complete before its path is
            // handed on.
            try {
                bos.write(mcuBytes);
            } finally {
                bos.close();
            }
            // The native status code is returned as is; -1 is also returned for any exception
            // while writing the file.
            int ret = this.UpLoadMcu(mcuTmp.getAbsolutePath(),proc);
            mcuTmp.delete();
            return ret;
        } catch (Exception ex) {
            Log.d(TAG, "UpLoadMcuProgramme Exception: " + ex.toString());
            return -1;
        }

    }

    /**
     * 升级FPGA程序
     * @param fpgaBytes 字节流数据，字节数组
     * @param proc 回调
     * @return 状态码
     */
    public int UpLoadFpgaProgramme(byte[] fpgaBytes, OnUpLoadProcessListener proc) {
        try {
            // Same staging steps as the MCU upload, but with a different file name, so the two
            // images never share a file.
            File fpgaTmp = new File(mcontext.getExternalFilesDir(null).toString() + "/fpgaTmp.bin");
            if(fpgaTmp.exists())
                fpgaTmp.delete();
            FileOutputStream fos = new FileOutputStream(fpgaTmp);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                bos.write(fpgaBytes);
            } finally {
                bos.close();
            }
            int ret = this.UpLoadFpga(fpgaTmp.getAbsolutePath(), proc);
            fpgaTmp.delete();
            return ret;
        } catch (Exception ex) {
            Log.d(TAG, "UpLoadFpgaProgramme Exception: " + ex.toString());
            return -1;
        }
    }

    /**
     * 获取传感器状态
     * @return 状态码
     */
    public int GetSensorStatus(int sensorId){
        // Command 39 carries the sensor id as a single byte, so ids wrap: 300 is sent as 44.
        int sta = SendPackager(39, new byte[]{(byte)sensorId});
        // The reply is fetched only when a sensor listener is set and the send returned 0;
        // otherwise the status comes back without a read.
        if (mOnSensorStatusChangedListener != null && sta ==0) {
            byte[] recvenc = GetRecvPackager();
            // Only a two-byte reply is reported, as id then status; bytes are signed, so a raw
            // 0xC8 arrives as -56.
            if (recvenc != null && recvenc.length == 2) {
                mOnSensorStatusChangedListener.onSensorStatus(recvenc[0], recvenc[1]);
            }
        }
        return sta;
    }

    /**
     * 打开USB
     * @return true/false
     */
    public native boolean Open();

    /** 关闭USB */
    public native void Close();

    /**
     * 设置是否保存日志
     * @param isSave 是否保存
     * @param logpath 日志保存路径
     * @return 状态码
     */
    public native int SetEnableLog(boolean isSave,String logpath);

    /**
     * Receives the fixed start sequence and then every chunk the reader thread reads.
     */
    private native void RecvBytes(byte[] recv, int len);

    /**
     * 获取MCU版本号
     * @return MCU版本
     */
    public native String GetMcuVersion();

    /**
     * 获取FPGA版本号
     * @return FPGA版本
     */
    public native String GetFPGAVersion();

    /**
     * Both upload natives receive the staged file's path and the caller's progress listener
     * unchanged.
     */
    private native int UpLoadFpga(String fpgaPath, OnUpLoadProcessListener proc);

    private native int UpLoadMcu(String mcuPath, OnUpLoadProcessListener proc);

    /**
     * 获取参数
     */
    public native int GetPackerParam(ParamPack param);

    /**
     * 设置参数
     */
    public native int SetPackerParam(ParamPack param);

    /**
     * 发送数据包
     * @param cmd 指令
     * @param data 数据
     */
    public native int SendPackager(int cmd, byte[] data);

    /**
     * 最后一个数据包
     */
    public native int SendPackagerLast();

    /**
     * 查询或接收结果
     * @return 字节数组
     */
    public native byte[] GetRecvPackager();

    /**
     * 设置称重开始
     */
    public native int SetPackagStart();

    /**
     * 设置称重停止
     */
    public native int SetPackagStop();

    /**
     * 设置称重重置
     */
    public native int SetPackagReset();

    /**
     * 设置准备指令
     */
    public native int SetPackagReady();

    /**
     * 设置步进指令
     */
    public native int SetPackagStep(int step);

    /**
     * 设置膜装入指令
     */
    public native int SetFilmyInstall();

    /**
     * 设置膜排出指令
     */
    public native int SetFilmyOut();

    /**
     * 设置膜卸载指令
     */
    public native int SetFilmyUnInstall();

    /**
     * 设置轴打开
     */
    public native int SetFilmyOpen();

    /**
     * 设置轴清空
     */
    public native int SetFilmyClear();

    /**
     * 设置风扇使能
     */
    public native int SetFanEnable(boolean ok);

    /**
     * 获取风扇状态
     */
    public native boolean GetFanEnable();

    /**
     * 设置加热使能
     */
    public native int SetHeatEnable(boolean ok);

    /**
     * 获取加热使能状态
     */
    public native boolean GetHeatEnable();
}
