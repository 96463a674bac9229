// Stand-in for the packaging machine's control board (a device: no board is attached here).
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the packaging machine's control board (a device: no board is attached here), a USB
 * device named "GD32 …". It takes packages framed 0xBD, command, data, 0xBD 0xFE and answers each
 * in the same frame: a package with data is stored under its command and answered 0; one without
 * data is answered with what is stored under its command (0 when nothing is); the sensor query
 * (command 39) is answered with the sensor's id and state (1) for its sensors 0 to 7, and with
 * 0xFF alone for any other id.
 */
public class PackagerBoardStandIn extends UsbStandIn {
    public static final int VENDOR_ID = 0x28E9, PRODUCT_ID = 0x0189;
    public static final String MCU_VERSION = "MCU V1.2.0", FPGA_VERSION = "FPGA V2.0.1";
    /** What the board stores, by command. */
    public final Map<Integer, byte[]> stored = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public PackagerBoardStandIn() {
        super(VENDOR_ID, PRODUCT_ID, "GD32 packager");
        stored.put(ShadowMotionControl.MCU_VERSION, MCU_VERSION.getBytes(StandardCharsets.US_ASCII));
        stored.put(ShadowMotionControl.FPGA_VERSION, FPGA_VERSION.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    protected synchronized void receive(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        for (byte[] frame; (frame = ShadowMotionControl.nextFrame(pending)) != null; ) {
            int command = frame[0] & 0xFF;
            byte[] data = Arrays.copyOfRange(frame, 1, frame.length);
            byte[] answer = {0};
            if (command == ShadowMotionControl.SENSOR && data.length == 1) answer = data[0] >= 0 && data[0] < 8 ? new byte[]{data[0], 1} : new byte[]{-1};
            else if (data.length > 0) stored.put(command, data);
            else answer = stored.getOrDefault(command, answer);
            send(ShadowMotionControl.frame(command, answer));
        }
    }
}
