package print;

import android.hardware.usb.UsbDevice;

/**
 * No port is ever opened here: each OpenPort overload returns false, WriteData reports zero bytes
 * written and both reads return null.
 */
public class SerialOperator implements IPort {
    @Override
    public boolean OpenPort(String address) {
        return false;
    }

    @Override
    public boolean OpenPort(String IPAddress, int port) {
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
