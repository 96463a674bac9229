package print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.esc.PrinterHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntConsumer;

import print.listener.DownloadListener;
import print.listener.UpgradeListener;

/**
 * ESC printer access through one open port at a time (USB or serial). Files and firmware go down
 * with YMODEM: 1024-byte blocks with CRC-16, after a header block with the file's name and size.
 */
public class Print {
    private static final String TAG = "Print";
    private static final byte SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, CRC = 'C';
    /** GS I 65: the printer answers '_', its firmware version and NUL. */
    private static final byte[] VERSION_REQUEST = {0x1D, 0x49, 0x41};
    /** Starts the printer's YMODEM receiver. */
    private static final byte[] Y_MODE = {0x1B, 0x1F, 0x59, 0x4D};
    /** How often a block is sent again after a NAK. */
    private static final int TRIES = 10;

    private static IPort port;

    /** Opens the device's printer interface; 0 when open, -1 when not. */
    public static int PortOpen(Context context, UsbDevice usbDevice) {
        PortClose();
        USBOperator usb = new USBOperator(context);
        if (!usb.OpenPort(usbDevice)) return -1;
        port = usb;
        return 0;
    }

    /** Opens "Serial,&lt;device&gt;,&lt;baud&gt;"; 0 when open, -1 when not. */
    public static int PortOpen(Context context, String portSetting) {
        PortClose();
        String[] setting = portSetting.split(",");
        SerialOperator serial = new SerialOperator();
        if (setting.length < 3 || !setting[0].equalsIgnoreCase("Serial")
                || !serial.OpenPort(setting[1], Integer.parseInt(setting[2].trim()))) return -1;
        port = serial;
        return 0;
    }

    /** True when an open port was closed. */
    public static boolean PortClose() {
        if (port == null) return false;
        boolean closed = port.ClosePort();
        port = null;
        return closed;
    }

    /** Returns the bytes written, or -1 when they did not all go. */
    public static int WriteData(byte[] data) {
        if (port == null || data == null) return -1;
        log(PrinterHelper.isWriteLog, "write ", data);
        return port.WriteData(data) == data.length ? data.length : -1;
    }

    /** What the printer sent, at most maxBytes; empty when nothing came. */
    public static byte[] ReadData(int maxBytes) {
        byte[] data = port == null ? null : port.ReadData(maxBytes);
        if (data == null) return new byte[0];
        log(PrinterHelper.isReadLog, "read ", data);
        return data;
    }

    /** The printer's firmware version, or null when it gave none. */
    public static byte[] getPrinterVision() {
        if (WriteData(VERSION_REQUEST) == -1) return null;
        byte[] reply = ReadData(64);
        if (reply.length < 2 || reply[0] != '_') return null;
        int end = 1;
        while (end < reply.length && reply[end] != 0) end++;
        return Arrays.copyOfRange(reply, 1, end);
    }

    /**
     * Prints the picture as a GS v 0 raster image; dark pixels print. mode is GS v 0's m (0 normal,
     * 1 double width, 2 double height, 3 both), align is ESC a's n (0 left, 1 centre, 2 right).
     * Returns 0 when sent, -1 when not.
     */
    public static int PrintBitmap(Bitmap bitmap, int mode, int align) {
        if (bitmap == null) return -1;
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('a');
        out.write(align);
        out.write(0x1D);
        out.write('v');
        out.write('0');
        out.write(mode);
        out.write(rowBytes);
        out.write(rowBytes >> 8);
        out.write(height);
        out.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rowBytes * 8; x += 8) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixel = x + bit < width ? bitmap.getPixel(x + bit, y) : 0;
                    boolean dark = Color.alpha(pixel) >= 128
                            && Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000;
                    if (dark) bits |= 0x80 >> bit;
                }
                out.write(bits);
            }
        }
        return WriteData(out.toByteArray()) == -1 ? -1 : 0;
    }

    /** Asks the printer to start its YMODEM receiver. */
    public static void enterYMode() {
        WriteData(Y_MODE);
    }

    /** Sends the firmware to a printer whose receiver enterYMode started. */
    public static void upgradePrinter(byte[] data, String fileName, UpgradeListener listener) {
        String error = ymodem(data, fileName, listener::onProgress);
        if (error != null) listener.failure(error);
    }

    /** Starts the printer's receiver and sends the file. */
    public static void downloadfile(byte[] data, String fileName, DownloadListener listener) {
        enterYMode();
        String error = ymodem(data, fileName, listener::onProgress);
        if (error != null) listener.failure(error);
    }

    /** Sends one file; null when the printer took it all, else why not. */
    private static String ymodem(byte[] data, String fileName, IntConsumer progress) {
        if (!awaitReceiver()) return "printer does not answer";
        byte[] header = (fileName + "\0" + data.length + " ").getBytes(StandardCharsets.US_ASCII);
        String error = sendBlock(0, header, (byte) 0);
        if (error != null) return error;
        if (!awaitReceiver()) return "printer does not answer";
        for (int offset = 0; offset < data.length; offset += 1024) {
            int end = Math.min(offset + 1024, data.length);
            error = sendBlock(offset / 1024 + 1, Arrays.copyOfRange(data, offset, end), (byte) 0x1A);
            if (error != null) return error;
            progress.accept((int) (end * 100L / data.length));
        }
        int reply = -1;
        for (int i = 0; i < TRIES && reply != ACK; i++) {
            WriteData(new byte[]{EOT});
            reply = readByte();
        }
        if (reply != ACK || !awaitReceiver()) return "printer did not end the file";
        // an empty header block ends the session
        return sendBlock(0, new byte[0], (byte) 0);
    }

    private static String sendBlock(int number, byte[] payload, byte pad) {
        int size = payload.length <= 128 ? 128 : 1024;
        byte[] frame = new byte[size + 5];
        frame[0] = size == 128 ? SOH : STX;
        frame[1] = (byte) number;
        frame[2] = (byte) ~number;
        Arrays.fill(frame, 3, size + 3, pad);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int crc = crc16(frame, 3, size);
        frame[size + 3] = (byte) (crc >> 8);
        frame[size + 4] = (byte) crc;
        for (int i = 0; i < TRIES; i++) {
            if (WriteData(frame) == -1) return "write failed";
            int reply = readByte();
            if (reply == ACK) return null;
            if (reply != NAK) return reply == CAN ? "printer refused block " + number : "printer does not answer";
        }
        return "printer refused block " + number;
    }

    /** Waits for the receiver's 'C'. */
    private static boolean awaitReceiver() {
        for (int i = 0; i < TRIES; i++) {
            int reply = readByte();
            if (reply == CRC) return true;
            if (reply < 0) return false;
        }
        return false;
    }

    private static int readByte() {
        byte[] data = port == null ? null : port.ReadDataDownload(1);
        if (data == null || data.length == 0) return -1;
        log(PrinterHelper.isReadLog, "read ", data);
        return data[0];
    }

    /** CRC-16/XMODEM: polynomial 0x1021, start 0. */
    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private static void log(boolean enabled, String what, byte[] data) {
        if (PrinterHelper.isLog && enabled) Log.d(TAG, what + Arrays.toString(data));
    }
}
