/*
 * Defines the printer port contract: open by address, address and port, or USB device, then write,
 * read and close.
 */
package print;

import android.hardware.usb.UsbDevice;

public interface IPort {
    boolean OpenPort(String address);

    boolean OpenPort(String address, int port);

    boolean OpenPort(UsbDevice usbDevice);

    boolean ClosePort();

    int WriteData(byte[] buffer);

    byte[] ReadData(int maxBytes);

    byte[] ReadDataDownload(int maxBytes);

    boolean IsOpen();
}
