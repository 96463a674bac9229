/*
 * Opens the first printer-class USB interface that has both a bulk OUT and a bulk IN endpoint,
 * claims it, and moves data with blocking bulk transfers. OpenPort(UsbDevice) must succeed before
 * any write or read. Until then, and after ClosePort, writes give -1 and reads give null. The two
 * read methods share one helper and differ only in how long they wait.
 */
package print;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * Talks to the printer-class interface of one USB device through its bulk OUT and IN endpoints.
 * Only OpenPort(UsbDevice) opens; the address overloads return false. Reads give null while
 * closed and an empty array when nothing came in time.
 */
public class USBOperator implements IPort {
    /** ms a read waits for the printer */
    private static final int READ_TIMEOUT = 600;
    /** ms a read waits for the printer's answer while a file goes down */
    private static final int DOWNLOAD_TIMEOUT = 5000;

    private final UsbManager usbManager;
    /**
     * Non-null exactly while a port is open; every other method tests this field rather than the
     * endpoints.
     */
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut, endpointIn;

    public USBOperator(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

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
        if (usbDevice == null) return false;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
            UsbEndpoint out = null, in = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                // Any bulk endpoint that is not OUT counts as IN. If an interface has several
                // endpoints in one direction, the last one found is kept.
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
                else in = ep;
            }
            // An interface missing either direction, a device that will not open, or a refused
            // claim moves on to the next printer interface instead of failing at once.
            if (out == null || in == null) continue;
            UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
            if (conn == null) continue;
            // Passing true forces the claim, detaching a kernel driver that holds the interface.
            // On refusal the connection is closed so it is not left open while the loop goes on.
            if (!conn.claimInterface(intf, true)) {
                conn.close();
                continue;
            }
            connection = conn;
            usbInterface = intf;
            endpointOut = out;
            endpointIn = in;
            return true;
        }
        return false;
    }

    @Override
    public boolean ClosePort() {
        // Returns false when already closed, so a second ClosePort does nothing. The interface and
        // endpoint fields stay set until the next successful OpenPort overwrites them.
        if (connection == null) return false;
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        return true;
    }

    /** Returns the bytes written, or -1. */
    @Override
    public int WriteData(byte[] buffer) {
        if (connection == null) return -1;
        // bulkTransfer gives the byte count sent, or a negative value on failure, and that value
        // is returned unchanged. Writes always use the longer download timeout.
        return connection.bulkTransfer(endpointOut, buffer, buffer.length, DOWNLOAD_TIMEOUT);
    }

    @Override
    public byte[] ReadData(int maxBytes) {
        return read(maxBytes, READ_TIMEOUT);
    }

    @Override
    public byte[] ReadDataDownload(int maxBytes) {
        return read(maxBytes, DOWNLOAD_TIMEOUT);
    }

    private byte[] read(int maxBytes, int timeout) {
        if (connection == null) return null;
        // maxBytes sizes the buffer, so it must not be negative. With maxBytes 64 and 10 bytes
        // arriving, bulkTransfer returns 10 and a 10-byte copy is returned.
        byte[] buffer = new byte[maxBytes];
        int length = connection.bulkTransfer(endpointIn, buffer, maxBytes, timeout);
        // A negative result from a timeout or error is clamped to 0, so a read that gets no data
        // yields an empty array rather than null.
        return Arrays.copyOf(buffer, Math.max(length, 0));
    }

    @Override
    public boolean IsOpen() {
        return connection != null;
    }
}
