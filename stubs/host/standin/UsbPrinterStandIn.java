// Stand-in for a USB ESC/label printer (a device: no printer is attached here).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a USB printer (a device: no printer is attached here). It keeps what it is sent,
 * answers ESC/POS real-time status requests (DLE EOT n) with a status byte and the firmware version
 * request (GS I 65) with its version, and after the loader command (ESC US 'Y' 'M') plays the
 * YMODEM receiver: it acknowledges good blocks, refuses bad ones, and keeps each file it receives.
 */
public class UsbPrinterStandIn extends UsbStandIn {
    public static final String VERSION = "V1.00.03 2024-06-01";
    /** The DLE EOT answer with only its fixed bits set: online, cover shut, paper present. */
    public static final byte STATUS = 0x12;
    /** The largest file that the printer's flash takes. */
    public static final int FLASH_SIZE = 1 << 20;
    private static final byte SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18;

    /** What the printer was sent outside YMODEM. */
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /** Each file received with YMODEM, by name. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    private boolean yMode, endSeen;
    private String fileName;
    private int fileSize, block;
    private ByteArrayOutputStream file;

    public UsbPrinterStandIn(int vendorId, int productId, String productName) {
        super(vendorId, productId, productName);
    }

    @Override
    protected synchronized void receive(byte[] bytes) {
        if (yMode) {
            takeBlock(bytes);
            return;
        }
        data.write(bytes, 0, bytes.length);
        for (int i = 0; i + 2 < bytes.length; i++) {
            if (bytes[i] == 0x10 && bytes[i + 1] == 0x04) send(STATUS);
            if (bytes[i] == 0x1D && bytes[i + 1] == 0x49 && bytes[i + 2] == 0x41) {
                send((byte) '_');
                send((VERSION + "\0").getBytes(StandardCharsets.US_ASCII));
            }
            if (i + 3 < bytes.length && bytes[i] == 0x1B && bytes[i + 1] == 0x1F && bytes[i + 2] == 'Y' && bytes[i + 3] == 'M') {
                yMode = true;
                file = null;
                send((byte) 'C');
            }
        }
    }

    private void takeBlock(byte[] bytes) {
        if (bytes.length == 1 && bytes[0] == EOT) {
            if (!endSeen) {
                endSeen = true;
                send(NAK);
                return;
            }
            files.put(fileName, Arrays.copyOf(file.toByteArray(), fileSize));
            file = null;
            send(ACK, (byte) 'C');
            return;
        }
        int size = bytes[0] == SOH ? 128 : bytes[0] == STX ? 1024 : 0;
        if (size == 0 || bytes.length != size + 5 || ((bytes[1] ^ bytes[2]) & 0xFF) != 0xFF
                || crc(bytes, size) != ((bytes[size + 3] & 0xFF) << 8 | (bytes[size + 4] & 0xFF))) {
            send(NAK);
            return;
        }
        int number = bytes[1] & 0xFF;
        if (file == null) {
            if (number != 0) {
                send(NAK);
            } else if (bytes[3] == 0) {
                yMode = false;
                send(ACK);
            } else {
                String[] header = new String(bytes, 3, size, StandardCharsets.US_ASCII).split("\0");
                fileName = header[0];
                fileSize = Integer.parseInt(header[1].trim().split(" ")[0]);
                if (fileSize > FLASH_SIZE) {
                    yMode = false;
                    send(CAN, CAN);
                    return;
                }
                file = new ByteArrayOutputStream();
                block = 1;
                endSeen = false;
                send(ACK, (byte) 'C');
            }
        } else if (number == ((block - 1) & 0xFF)) {
            send(ACK);
        } else if (number != (block & 0xFF)) {
            yMode = false;
            send(CAN, CAN);
        } else {
            file.write(bytes, 3, size);
            block++;
            send(ACK);
        }
    }

    /** CRC-16 of a block's data, as the receiver checks it. */
    private static int crc(byte[] frame, int size) {
        int crc = 0;
        for (int i = 3; i < size + 3; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = ((crc >> 15) & 1) != (((frame[i] >> bit) & 1));
                crc = ((crc << 1) & 0xFFFF) ^ (top ? 0x1021 : 0);
            }
        }
        return crc;
    }

    /** Writes what the printer was sent to the file, and each received file beside it. */
    public synchronized void dump(File to) throws IOException {
        Files.write(to.toPath(), data.toByteArray());
        for (Map.Entry<String, byte[]> received : files.entrySet())
            Files.write(new File(to.getPath() + "." + received.getKey()).toPath(), received.getValue());
    }
}
