/*
 * Implements IPort with fixed results and opens nothing. Every OpenPort overload and ClosePort
 * return false, WriteData reports 0 bytes, and both reads return null. IsOpen is always false, so
 * callers never see this port as open.
 */
package print;

import android.hardware.usb.UsbDevice;

public class WiFiOperator implements IPort {
    @Override
    public boolean OpenPort(String IPAddress) {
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
