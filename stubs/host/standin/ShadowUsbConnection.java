// Stand-in for a USB connection to a stand-in device (a Robolectric shadow).
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

/**
 * Stand-in for a USB connection: it replaces Robolectric's own shadow, which pipes every transfer
 * one way, and hands OUT transfers to the stand-in device and IN transfers from it. Transfers on a
 * device that is no longer plugged fail with -1.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return intf.getEndpointCount() > 0 && UsbStandIn.of(intf.getEndpoint(0)) != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbStandIn device = UsbStandIn.of(endpoint);
        if (device == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return device.read(buffer, length, timeout);
        device.receive(Arrays.copyOf(buffer, length));
        return length;
    }

    @Resetter
    public static void reset() {
        UsbStandIn.unplugAll();
    }
}
