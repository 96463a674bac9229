// Stand-in for a USB device plugged into Android (no device is attached here).
package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a USB device (no device is attached here). Plugging adds it to Robolectric's
 * UsbManager, with permission, as one printer-class interface with a bulk OUT and a bulk IN
 * endpoint, and sends Android's attach broadcast; unplugging removes it and sends the detach
 * broadcast. Each plug is a new UsbDevice, as Android enumerates the device again. OUT transfers
 * reach receive(); what the device says waits in a queue for IN transfers.
 */
public abstract class UsbStandIn {
    private static final Map<UsbEndpoint, UsbStandIn> PLUGGED = new ConcurrentHashMap<>();
    private static int address = 1;

    public final int vendorId, productId;
    public final String productName;
    private final ArrayDeque<Byte> toHost = new ArrayDeque<>();
    private UsbDevice device;

    protected UsbStandIn(int vendorId, int productId, String productName) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.productName = productName;
    }

    /** The device whose endpoint this is, while it is plugged. */
    static UsbStandIn of(UsbEndpoint endpoint) {
        return PLUGGED.get(endpoint);
    }

    static void unplugAll() {
        PLUGGED.clear();
    }

    public void plug() {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printer = new UsbInterface(0, 0, productName, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, productName, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + address++, vendorId, productId, 0, 0, 0,
                "stand-in", productName, "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        PLUGGED.put(out, this);
        PLUGGED.put(in, this);
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public void unplug() {
        PLUGGED.values().removeIf(plugged -> plugged == this);
        Shadows.shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** What the app wrote (an OUT transfer). */
    protected abstract void receive(byte[] data);

    /** Queues what the device says. */
    protected synchronized void send(byte... data) {
        for (byte b : data) toHost.add(b);
        notifyAll();
    }

    /**
     * An IN transfer: up to length bytes, or -1 once the timeout has passed on Robolectric's clock
     * with nothing to say.
     */
    synchronized int read(byte[] buffer, int length, int timeout) {
        try {
            if (toHost.isEmpty()) wait(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (toHost.isEmpty()) {
            SystemClock.sleep(timeout);
            return -1;
        }
        int n = 0;
        while (n < length && !toHost.isEmpty()) buffer[n++] = toHost.poll();
        return n;
    }
}
