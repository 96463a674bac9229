/*
 * Selects a printer from the USBInterface port list once, when getInstance first builds the
 * singleton. Afterwards it polls a one-byte paper status and prints bitmaps that a JNI method,
 * from a library loaded in the static block, converts to printer bytes.
 */
package NorneZo.Printer;

import NorneZo.USBInterface;

import android.content.Context;
import android.graphics.Bitmap;

public class PosPrinter extends USBInterface {
    private final String USBPrinterCN1 = "";
    private final String USBPrinterCL8 = "";
    private final String USBPrinterPT568 = "";
    private final String USBPrinterVidPidDevice = "";
    private static Context mcontext;

    private static PosPrinter instance = null;

    private PosPrinter(Context context) {
    	super(context);
    	
    	mcontext=context;

    	String[] ports=this.getPrinterList();
        for(int i=0;i<ports.length;i++){
            // Each port is selected before it is tested, so the loop stops on the first match;
            // with no match, the last listed port remains selected.
            super.setsDevice(ports[i]);
            if(ports[i].indexOf("")==0
                    || ports[i].indexOf("")==0
                    || ports[i].indexOf("")==0
                    || ports[i].indexOf("")==0){
                break;
            }
        }
    }
    
    public static synchronized PosPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new PosPrinter(context);
        }

        return instance;
    }

    public synchronized boolean RollPaperStatus() {
        if (!this.WriteData(new byte[]{}, 100)) return false;

        byte[] status = ReadData(100);

        // The result is true only when the first reply byte is 0x12; an empty reply or any other
        // first byte gives false.
        if (status.length != 0) {
            if (status[0] == 0x12) return true;
        }
        return false;
     }

    public boolean PrintLabelBitmap(Bitmap data) {
        int pix[] = new int[data.getWidth() * data.getHeight()];
        data.getPixels(pix, 0, data.getWidth(), 0, 0, data.getWidth(), data.getHeight());
        byte[] buffer = opoBmpARGBToESC(pix, pix.length, data.getWidth(), data.getHeight());
        return WriteData(buffer, 5000);
    }

    private native byte[] opoBmpARGBToESC(int pixels[], int bufferLen, int bmpWidth, int bmpHight);

    static {
        System.loadLibrary("");
    }
}
