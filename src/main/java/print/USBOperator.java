package print;

import android.hardware.usb.UsbDevice;

/**
 * Whatever device or name is passed, OpenPort returns false; WriteData returns 0, and both read
 * methods return null, never an array.
 */
public class USBOperator implements IPort {
    @Override
    public boolean OpenPort(String usbName) {
        return false;
    }

    @Override
    public boolean OpenPort(String address, int port) {
        return false;
    }

    @Override
    public boolean OpenPort(UsbDevice usbDevice) {
        return false;
    }

    @Override
    public boolean ClosePort() {
        return false;
    }

    @Override
    public int WriteData(byte[] buffer) {
        return 0;
    }

    @Override
    public byte[] ReadData(int maxBytes) {
        return null;
    }

    @Override
    public byte[] ReadDataDownload(int maxBytes) {
        return null;
    }

    @Override
    public boolean IsOpen() {
        return false;
    }
}
