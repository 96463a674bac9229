// Stand-in for LabelPrinter's vendor native library (a Robolectric shadow).
package standin;

import NorneZo.Printer.LabelPrinter;
import NorneZo.USBInterface;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.ToIntFunction;

import print.SerialOperator;

/**
 * Stand-in for LabelPrinter's vendor library (its native methods, as Robolectric shadows). The
 * serial printer is the device file that opoOpen names (a pty or a plain file), reached through
 * the app's own SerialOperator. Results: 1 done, 0 not, unless said otherwise.
 */
@Implements(LabelPrinter.class)
public class ShadowLabelPrinter extends ShadowBroadcastReceiver {
    private static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x01};
    private static SerialOperator serial = new SerialOperator();

    @RealObject
    private LabelPrinter real;

    @Resetter
    public static void reset() {
        serial.ClosePort();
        serial = new SerialOperator();
    }

    @Implementation
    protected int opoOpen(String device, int speed) {
        serial.ClosePort();
        return serial.OpenPort(device, speed) ? 1 : 0;
    }

    @Implementation
    protected int opoWriteData(byte[] buffer, int timeout) {
        return serial.WriteData(buffer) == buffer.length ? 1 : 0;
    }

    @Implementation
    protected void opoClose() {
        serial.ClosePort();
    }

    /** What the serial printer sent, at most length bytes; null when no port is open. */
    @Implementation
    protected byte[] opoReadData(int length) {
        return serial.ReadData(length);
    }

    @Implementation
    protected byte[] opoBmpARGBToESC(int[] pixels, int bufferLen, int bmpWidth, int bmpHight) {
        return raster(pixels, bmpWidth, bmpHight);
    }

    /**
     * The printer's DLE EOT answer as a status code: 0 ready, else its fault bits (0x04 cover,
     * 0x08 offline, 0x20 and 0x40 paper); -1 when no answer comes. With no answer given it asks
     * the open serial printer.
     */
    @Implementation
    protected int opoGetStatus(byte[] response) {
        if (response == null && serial.WriteData(STATUS_REQUEST) == STATUS_REQUEST.length)
            response = serial.ReadDataDownload(1);
        return response == null || response.length == 0 ? -1 : response[0] & 0x6C;
    }

    /**
     * Sends the file in 1 KiB parts on port 101 (the USB connection LabelPrinter holds) or 1 (the
     * serial printer). 0 when sent, -1 when the file cannot be read, -2 when a part does not go.
     */
    @Implementation
    protected int opoUpLoadProgram(int iPort, String sPath, USBInterface.OnUpLoadProcessListener listener) {
        return upLoad(real, sPath, 1024, listener, part -> (iPort == 101 ? real.WriteData(part, 5000)
                : serial.WriteData(part) == part.length) ? 0 : -2);
    }

    /**
     * Sends the file in parts, reporting each part that went through USBInterface.onUploadProgramme,
     * as the vendor libraries do. 0 when all went, -1 when the file cannot be read, else the code
     * of the part that failed.
     */
    static int upLoad(USBInterface real, String path, int partSize, USBInterface.OnUpLoadProcessListener listener,
                      ToIntFunction<byte[]> sendPart) {
        byte[] programme;
        try {
            programme = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return -1;
        }
        for (int sent = 0; sent < programme.length; ) {
            int end = Math.min(sent + partSize, programme.length);
            int sta = sendPart.applyAsInt(Arrays.copyOfRange(programme, sent, end));
            if (sta != 0) return sta;
            sent = end;
            ReflectionHelpers.callInstanceMethod(USBInterface.class, real, "onUploadProgramme",
                    ClassParameter.from(Object.class, listener), ClassParameter.from(int.class, sent),
                    ClassParameter.from(int.class, programme.length));
        }
        return 0;
    }

    /** ARGB pixels as an ESC/POS raster image (GS v 0); dark, opaque pixels print. */
    static byte[] raster(int[] pixels, int width, int height) {
        int rowBytes = (width + 7) / 8;
        byte[] image = new byte[8 + rowBytes * height];
        byte[] head = {0x1D, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, image, 0, head.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                if (Color.alpha(pixel) >= 128 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384)
                    image[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return image;
    }
}
