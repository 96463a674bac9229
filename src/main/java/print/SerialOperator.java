package print;

import android.hardware.usb.UsbDevice;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Talks to a serial printer through its device file, opened by OpenPort(device, baud rate). The
 * line keeps the baud rate that the device was set to; the other overloads return false. Reads
 * give null while closed and an empty array when nothing came in time.
 */
public class SerialOperator implements IPort {
    /** ms a download read waits for the printer */
    private static final int DOWNLOAD_TIMEOUT = 5000;

    private FileInputStream input;
    private FileOutputStream output;

    @Override
    public boolean OpenPort(String address) {
        return false;
    }

    @Override
    public boolean OpenPort(String device, int baudRate) {
        try {
            input = new FileInputStream(device);
            output = new FileOutputStream(device, true);
            return true;
        } catch (IOException e) {
            ClosePort();
            return false;
        }
    }

    @Override
    public boolean OpenPort(UsbDevice usbDevice) {
        return false;
    }

    @Override
    public boolean ClosePort() {
        boolean closed = input != null;
        try {
            if (input != null) input.close();
            if (output != null) output.close();
        } catch (IOException e) {
            closed = false;
        }
        input = null;
        output = null;
        return closed;
    }

    /** Returns the bytes written, or -1. */
    @Override
    public int WriteData(byte[] buffer) {
        try {
            output.write(buffer);
            output.flush();
            return buffer.length;
        } catch (IOException | NullPointerException e) {
            return -1;
        }
    }

    @Override
    public byte[] ReadData(int maxBytes) {
        try {
            byte[] buffer = new byte[Math.min(input.available(), maxBytes)];
            return Arrays.copyOf(buffer, Math.max(input.read(buffer), 0));
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }

    @Override
    public byte[] ReadDataDownload(int maxBytes) {
        try {
            for (int waited = 0; input != null && input.available() == 0 && waited < DOWNLOAD_TIMEOUT; waited += 10)
                Thread.sleep(10);
        } catch (IOException | InterruptedException e) {
            return null;
        }
        return ReadData(maxBytes);
    }

    @Override
    public boolean IsOpen() {
        return input != null;
    }
}
