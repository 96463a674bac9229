/*
 * Drives a label printer either through the USB link of the USBInterface base class or through JNI
 * methods from a native library. The single instance comes from getInstance; its constructor scans
 * getPrinterList and, on a match, selects the USB device and sets the static UsbPrinter flag.
 * Open, Close, WriteData, ReadData and GetStatus branch on that flag, while the variants ending in
 * 1 branch instead on whether the given port name contains USB. PrintLabelBitmap and UpLoadProgram
 * go through the same split.
 */
package NorneZo.Printer;

import NorneZo.OPOUtil;
import NorneZo.USBInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

public class LabelPrinter extends USBInterface {
    private final static String TAG = "";
    private final String USBPrinterCK1 = "";
    private final String USBPrinterWM1 = "";
    private final String USBPrinterPT568 = "";
    private final String USBPrinterWM1_UP = "";
    /**
     * mcontext is static and is assigned only in the private constructor, which getInstance runs
     * at most once.
     */
    private static Context mcontext;

    public interface OnStatusChangedListener {
    	public void onStatusChanged(int status) ;
    }

    private static LabelPrinter instance = null;
    /**
     * UsbPrinter is static and set only during construction; every method without a port argument
     * uses it to choose the USB or native path.
     */
    private static boolean UsbPrinter;
    
    private LabelPrinter(Context context) {
    	super(context);
    	
    	mcontext=context;
        UsbPrinter=false;
    	String[] ports=this.getPrinterList();
        for(int i=0;i<ports.length;i++){
            // The three passes run in priority order, and once a pass sets UsbPrinter the
            // constructor returns, so a later pass runs only when every earlier one found nothing.
            if(ports[i].indexOf("")==0){
                super.setsDevice("");
                UsbPrinter=true;
                break;
            }
        }
        if(UsbPrinter) return;
        for(int i=0;i<ports.length;i++){
            if(ports[i].indexOf("")==0
                    || ports[i].indexOf("")==0){
                super.setsDevice("");
                UsbPrinter=true;
            }
        }
        if(UsbPrinter) return;
        for(int i=0;i<ports.length;i++){
            if(ports[i].indexOf("")==0){
                super.setsDevice("");
                UsbPrinter=true;
            }
        }
    }

    
    /**
     * Synchronized so that concurrent first calls build a single instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized LabelPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new LabelPrinter(context);
        }

        return instance;
    }

    public boolean isUsbPrinter() { return UsbPrinter; }

	@Override
    public boolean Open() {
    	if(UsbPrinter) return super.Open();

    	// Tries 921600 baud first, then 115200, and reports success for the first attempt where
    	// the native open returns 1.
    	if(opoOpen("", 921600)==1) return true;
    	if(opoOpen("", 115200)==1) return true;
        return false;
    }

    public boolean Open1(String sPort) {
        // Open1 ignores the UsbPrinter flag and decides only by the port name, so a null sPort
        // throws NullPointerException.
        if(sPort.contains("USB")) return super.Open();

        if(opoOpen("", 921600)==1) return true;
        if(opoOpen("", 115200)==1) return true;
        return false;
    }


    @Override
    public void Close() {
    	if(UsbPrinter) super.Close();
    	else
    		opoClose();
    }

    @Override
    public synchronized boolean WriteData(byte[] buffer, int timeout) {
        // A null buffer returns false before either transport is touched.
        if (buffer == null) return false;
        
    	if(UsbPrinter) return super.WriteData(buffer,timeout);

        return opoWriteData(buffer,timeout) == 1;
    }

    public synchronized boolean WriteData1(byte[] buffer, int timeout, String sPort) {
        if (buffer == null) return false;

        if(sPort.contains("USB")) return super.WriteData(buffer,timeout);

        return opoWriteData(buffer,timeout) == 1;
    }

    @Override
    public synchronized byte[] ReadData(int iLen) {
    	if(UsbPrinter) return super.ReadData(iLen);
        return (opoReadData(iLen));
    }

    public synchronized byte[] ReadData1(int iLen, String sPort) {
        if(sPort.contains("USB")) return super.ReadData(iLen);
        return (opoReadData(iLen));
    }

    public synchronized int GetStatus() {
    	if(UsbPrinter){
            // For USB, up to three rounds of writing the status query and reading up to 100 bytes.
            // It returns -2 if a write fails, the decoded status from the first non-empty reply,
            // or -1 if all three replies are empty or null.
            for(int i=0;i<3;i++){
                if (!this.WriteData(new byte[]{}, 100)) {
                    OPOUtil.WriteLog("");
                    return -2;
                }

                byte[] status = ReadData(100);

                if (status != null && status.length > 0)
                    return opoGetStatus(status);
            }
            return -1;
    	}
        // On the native path, null is passed so the native code obtains the status itself.
        return opoGetStatus(null);
    }

    public synchronized int GetStatus1(String sPort) {
        if(sPort.contains("USB")){
            for(int i=0;i<3;i++){
                if (!this.WriteData1(new byte[]{}, 100,sPort)) {
                    OPOUtil.WriteLog("");
                    return -2;
                }

                byte[] status = ReadData1(100,sPort);

                if (status != null && status.length > 0)
                    return opoGetStatus(status);
            }
            return -1;
        }
        return opoGetStatus(null);
    }

    public boolean PrintLabelBitmap(Bitmap data) {
        // Pixels are copied row by row with stride equal to the width, so a 384x200 bitmap gives
        // 76,800 ARGB ints. They are converted natively to printer bytes and sent with a 5000 ms
        // timeout through WriteData, so the USB or native choice still applies.
        int pix[] = new int[data.getWidth() * data.getHeight()];
        data.getPixels(pix, 0, data.getWidth(), 0, 0, data.getWidth(), data.getHeight());
        byte[] buffer = opoBmpARGBToESC(pix, pix.length, data.getWidth(), data.getHeight());
        return WriteData(buffer, 5000);
    }

	public int UpLoadProgram(String sPath,OnUpLoadProcessListener onUpLoadProcessListener){
		// The native upload gets port code 1, or 101 when on USB. A missing file or any exception
		// returns -1, and the exception is logged.
		int iPt=1;
		if(UsbPrinter) iPt=101;
		try{  
            File file = new File(sPath); 
            if (!file.exists())
                return -1;
            else
            	return opoUpLoadProgram(iPt, file.getAbsolutePath(), onUpLoadProcessListener);
        }catch(Exception ex){
        	Log.d(TAG,""+ex.toString());
        }
		return -1;
	}

    public native int  opoOpen(String device,int speed);
    private native int  opoWriteData(byte[] buffer, int iLen);
    private native void opoClose();
    private native byte[] opoReadData(int iLen);
    private native byte[] opoBmpARGBToESC(int pixels[], int bufferLen, int bmpWidth, int bmpHight);
    private native int opoGetStatus(byte[] response);
	private native int opoUpLoadProgram(int iPort,String sPath,OnUpLoadProcessListener onUpLoadProcessListener);

    static {
        System.loadLibrary("");
    }
}
