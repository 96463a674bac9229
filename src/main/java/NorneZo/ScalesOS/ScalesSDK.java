/*
 * Java side of the native scale library loaded from "oposcalessdk". getInstance builds a single
 * shared instance, whose constructor registers this class path with native code. Native code then
 * calls the private static OPO_OnOPOModule with weight reports and OnDownLoadProcess with download
 * progress. When a context is given, a background thread calls ReadThread once a second until
 * setScaleAlwaysRead is called. Each report that parses is stored as the latest WeightInfo and
 * handed to the listener on the main thread. The listeners, the context and the latest info are
 * static, so every caller shares them.
 */
package NorneZo.ScalesOS;

import NorneZo.OPOUtil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public class ScalesSDK {
    private static final String TAG="ScalesSDK";
    private static ScalesSDK instance;
    private static WeightChangedListener mWeightChangedListener;
    private static Boolean alwaysRead=false;
    private static WeightInfo minfo;
    private static boolean mNowAutoMode;
    private static Context mcontext;
    private static ADInfo mAdInfo;
    static {
        // Runs when the class is loaded, so the library is in place before any native method is
        // called.
        System.loadLibrary("oposcalessdk");
    }

    public interface WeightChangedListener {
        void onWeightChanged(WeightInfo info);
    }

    public void setWeightChangedListener(WeightChangedListener listener) {
        mWeightChangedListener = listener;
    }

    public void setScaleAlwaysRead() {
        alwaysRead = true;
    }

    // Called from native code with a new weight report
    private static void OPO_OnOPOModule(String ZeroStatus) {
        try {
            if (!mNowAutoMode) {
                mNowAutoMode = true;
            }
            // Reports that arrive while no listener is set are dropped, so minfo does not advance
            // either.
            if (mWeightChangedListener != null) {
               // Reports are parsed only while a listener is set. Each report is parsed into its own
               // WeightInfo, so a later report cannot change it before the posted runnable runs.
               final WeightInfo info = new WeightInfo();
               if( info.updata(ZeroStatus)){
                   // minfo is replaced only when the parse succeeds.
                   minfo = info;
                   // Posting to the main looper makes the listener run on the UI thread. The
                   // listener field is read again when the runnable runs, so whichever listener is
                   // set at that moment receives the report.
                   new Handler(Looper.getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               mWeightChangedListener.onWeightChanged(info);
                           } catch (Exception e) {
                               Log.d(TAG, "OPO_OnOPOModule: " + e.toString());
                           }
                       }
                   });
               }

            }
        } catch (Exception e) {
            Log.d(TAG, "OPO_OnOPOModule Exception: " + e.toString());
        }
    }

    public static native int SetAutoMode();
    private static native int SetModuleCallBack(String ResultString);
    public native int SetFactoryCallBack(String ResultString);
    private static native int Open(String str);
    public native String GetResult();
    public native int Tare();
    public native int PreTare(int perval);
    public native int ExitTare();
    public native int Zero();
    public native int Close();
    public native String OPOModuleSend(int Model, int type, byte[] data, int len);
    private native String ReadResultCache();
    public static native void ReadThread(boolean ForegroundGetWeightReport);

    private ScalesSDK() {
        mNowAutoMode = false;
        minfo= new WeightInfo();
        // Passes the class path in slash form so native code can find the callbacks. Judging by
        // the log text, a non-zero result means success.
        if (this.SetModuleCallBack("NorneZo/ScalesOS/ScalesSDK") != 0) {
            Log.d(TAG, "SetModuleCallBack: OK");
        } else {
            Log.d(TAG, "SetModuleCallBack: Fail");
        }
    }

    public static synchronized ScalesSDK getInstance(Context mcontext) {
        // The context is replaced on every call, including after the instance exists. The reader
        // thread reads this field on each pass, so it always uses the latest context.
        ScalesSDK.mcontext = mcontext;
        if (instance == null) {
            instance = new ScalesSDK();
            if(mcontext!=null){
                // The reader thread starts only when the instance is first created with a non-null
                // context. Later calls never start another thread.
                new Thread() {
                    public void run() {
                        while (true) {
                            try {
                                // Sleeping first means the first ReadThread call happens about one
                                // second after creation.
                                Thread.sleep(1000);
                                // Once setScaleAlwaysRead has been called, the loop ends for good
                                // and ReadThread is no longer called.
                                if(ScalesSDK.alwaysRead) break;
                                // Passes true while the app is in the foreground.
                                ReadThread(!OPOUtil.isAPPBackground(ScalesSDK.mcontext));
                            } catch (Exception e) {

                            }
                        }
                    }
                }.start();
            }
        }
        return instance;
    }

    public static synchronized ScalesSDK getInstance(Context mcontext, WeightChangedListener listener) {
        // The listener is set before the instance is created, so reports arriving right after
        // construction can reach it.
        mWeightChangedListener = listener;
        return getInstance(mcontext);
    }

    public boolean Open(File file) {
        if (file.canRead() && file.canWrite()) {
            // Native Open returns 0 on failure. On success, SetAutoMode is called and its result
            // is ignored.
            if(Open(file.getAbsolutePath())==0) {
                Log.e(TAG, "native open returns null");
                return false;
            }else{
                SetAutoMode();
                return true;
            }
        }
        Log.e(TAG, "OpenFail: device not canRead not canWrite" );
        return false;
    }

    /**
     * Returns the latest parsed report. Before any report arrives, this is the empty WeightInfo
     * made by the constructor.
     */
    public WeightInfo getWeihtInfo() {
        return minfo;
    }

    public ADInfo getAdInfo() {
        return mAdInfo;
    }

    private native int DownloadProgramme(String path);

    private  static  DownLoadProcessChangedListener mDownLoadProcessChanged=null;
    public  interface DownLoadProcessChangedListener {
        void OnDownLoadProcessChanged(int process,int result,int down);
    }

    /**
     * Called from native code. Progress is dropped when no listener has been registered.
     */
    private static void OnDownLoadProcess(int process,int result,int down) {
        if(mDownLoadProcessChanged!=null)
            mDownLoadProcessChanged.OnDownLoadProcessChanged(process,result,down);
    }

    public int DownLoadProgram(String path,DownLoadProcessChangedListener ListenerDownLoadProcessChanged){
        // The listener is stored before the native download starts, so callbacks made during the
        // download reach it. The native result is returned unchanged.
        mDownLoadProcessChanged=ListenerDownLoadProcessChanged;
        return this.DownloadProgramme(path);
    }


}
