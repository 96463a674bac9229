// Stand-in for MotionControl's vendor native library (a Robolectric shadow).
package standin;

import NorneZo.Packager.MotionControl;
import NorneZo.Packager.ParamPack;
import NorneZo.USBInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for MotionControl's vendor library (its native methods, as Robolectric shadows). Open
 * and Close go through MotionControl's own OpenUSB and CloseUSB with the board's ids. A package is
 * framed 0xBD, command, data (0xBD doubled), 0xBD 0xFE and written through USBInterface, up to
 * three times (each retry reported to onWriteTryChanged); the board's answer comes back through
 * the reader thread to RecvBytes, which hands every package to onRecvPackageChanged and a status
 * package to onStatusChanged. Results: 0 answered, -1 the board
 * is closed or the write failed, -2 no answer came, -3 an answer of the wrong size.
 */
@Implements(MotionControl.class)
public class ShadowMotionControl extends ShadowBroadcastReceiver {
    static final int STATUS = 0x06, SENSOR = 39, START = 0x10, STOP = 0x11, RESET = 0x12, READY = 0x13, STEP = 0x14,
            FILM_INSTALL = 0x20, FILM_OUT = 0x21, FILM_UNINSTALL = 0x22, FILM_OPEN = 0x23, FILM_CLEAR = 0x24,
            PARAM = 0x30, FAN = 0x31, HEAT = 0x32, MCU_VERSION = 0x40, FPGA_VERSION = 0x41, MCU_UPLOAD = 0x50, FPGA_UPLOAD = 0x51;
    private static final byte MARK = (byte) 0xBD, END = (byte) 0xFE;
    /** real ms a package waits for its answer */
    private static final int ANSWER_TIMEOUT = 1000;
    /** how often a package is written before the library gives up */
    private static final int TRIES = 3;

    @RealObject
    private MotionControl real;
    private boolean open;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int awaited = -1, lastCommand = -1;
    private byte[] answer, lastData;

    static byte[] frame(int command, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(MARK);
        frame.write(command);
        for (byte b : data) {
            if (b == MARK) frame.write(MARK);
            frame.write(b);
        }
        frame.write(MARK);
        frame.write(END);
        return frame.toByteArray();
    }

    /** Takes the next whole frame out of pending: its command, then its data; null when none is whole. */
    static byte[] nextFrame(ByteArrayOutputStream pending) {
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (start < bytes.length && bytes[start] != MARK) start++;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int i = start + 1; i + 1 < bytes.length; i++) {
            if (bytes[i] == MARK && i > start + 1 && bytes[i + 1] != MARK) {
                restart(pending, bytes, bytes[i + 1] == END ? i + 2 : i);
                return bytes[i + 1] == END ? frame.toByteArray() : nextFrame(pending);
            }
            if (bytes[i] == MARK && i > start + 1) i++;
            frame.write(bytes[i]);
        }
        return start > 0 ? restart(pending, bytes, start) : null;
    }

    private static byte[] restart(ByteArrayOutputStream pending, byte[] bytes, int from) {
        pending.reset();
        pending.write(bytes, from, bytes.length - from);
        return null;
    }

    @Implementation
    protected boolean Open() {
        open = ReflectionHelpers.callInstanceMethod(MotionControl.class, real, "OpenUSB",
                ClassParameter.from(int.class, PackagerBoardStandIn.VENDOR_ID),
                ClassParameter.from(int.class, PackagerBoardStandIn.PRODUCT_ID));
        return open;
    }

    @Implementation
    protected void Close() {
        open = false;
        ReflectionHelpers.callInstanceMethod(MotionControl.class, real, "CloseUSB");
    }

    /** The library keeps no log here: always 0. */
    @Implementation
    protected int SetEnableLog(boolean isSave, String logpath) {
        return 0;
    }

    @Implementation
    protected void RecvBytes(byte[] recv, int len) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (this) {
            pending.write(recv, 0, len);
            for (byte[] frame; (frame = nextFrame(pending)) != null; ) frames.add(frame);
        }
        for (byte[] frame : frames) {
            int command = frame[0] & 0xFF;
            byte[] data = Arrays.copyOfRange(frame, 1, frame.length);
            ReflectionHelpers.callInstanceMethod(MotionControl.class, real, "onRecvPackageChanged",
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, command),
                    ClassParameter.from(byte[].class, data));
            if (command == STATUS && data.length > 0)
                ReflectionHelpers.callInstanceMethod(MotionControl.class, real, "onStatusChanged",
                        ClassParameter.from(int.class, data[data.length - 1] & 0xFF));
            synchronized (this) {
                if (command == awaited) {
                    answer = data;
                    awaited = -1;
                    notifyAll();
                }
            }
        }
    }

    /** Writes the package up to TRIES times, reporting each retry to onWriteTryChanged. */
    @Implementation
    protected int SendPackager(int cmd, byte[] data) {
        if (!open) return -1;
        byte[] body = data == null ? new byte[0] : data;
        int sta = -1;
        for (int tries = 1; tries <= TRIES && sta != 0; tries++) {
            if (tries > 1)
                ReflectionHelpers.callInstanceMethod(MotionControl.class, real, "onWriteTryChanged",
                        ClassParameter.from(int.class, tries), ClassParameter.from(int.class, TRIES));
            sta = send(cmd, body);
        }
        return sta;
    }

    private int send(int cmd, byte[] body) {
        synchronized (this) {
            awaited = lastCommand = cmd;
            lastData = body;
            answer = null;
        }
        if (!real.WriteData(frame(cmd, body))) return -1;
        synchronized (this) {
            try {
                for (int waited = 0; answer == null && waited < ANSWER_TIMEOUT; waited += 10) wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return answer == null ? -2 : 0;
        }
    }

    /** Sends the last package again. */
    @Implementation
    protected int SendPackagerLast() {
        return lastData == null ? -1 : SendPackager(lastCommand, lastData);
    }

    @Implementation
    protected synchronized byte[] GetRecvPackager() {
        return answer;
    }

    @Implementation
    protected int SetPackagStart() {
        return SendPackager(START, null);
    }

    @Implementation
    protected int SetPackagStop() {
        return SendPackager(STOP, null);
    }

    @Implementation
    protected int SetPackagReset() {
        return SendPackager(RESET, null);
    }

    @Implementation
    protected int SetPackagReady() {
        return SendPackager(READY, null);
    }

    @Implementation
    protected int SetPackagStep(int step) {
        return SendPackager(STEP, new byte[]{(byte) step});
    }

    @Implementation
    protected int SetFilmyInstall() {
        return SendPackager(FILM_INSTALL, null);
    }

    @Implementation
    protected int SetFilmyOut() {
        return SendPackager(FILM_OUT, null);
    }

    @Implementation
    protected int SetFilmyUnInstall() {
        return SendPackager(FILM_UNINSTALL, null);
    }

    @Implementation
    protected int SetFilmyOpen() {
        return SendPackager(FILM_OPEN, null);
    }

    @Implementation
    protected int SetFilmyClear() {
        return SendPackager(FILM_CLEAR, null);
    }

    @Implementation
    protected int SetFanEnable(boolean ok) {
        return SendPackager(FAN, new byte[]{(byte) (ok ? 1 : 0)});
    }

    @Implementation
    protected boolean GetFanEnable() {
        return SendPackager(FAN, null) == 0 && GetRecvPackager()[0] == 1;
    }

    @Implementation
    protected int SetHeatEnable(boolean ok) {
        return SendPackager(HEAT, new byte[]{(byte) (ok ? 1 : 0)});
    }

    @Implementation
    protected boolean GetHeatEnable() {
        return SendPackager(HEAT, null) == 0 && GetRecvPackager()[0] == 1;
    }

    @Implementation
    protected String GetMcuVersion() {
        return SendPackager(MCU_VERSION, null) == 0 ? new String(GetRecvPackager(), StandardCharsets.US_ASCII) : null;
    }

    @Implementation
    protected String GetFPGAVersion() {
        return SendPackager(FPGA_VERSION, null) == 0 ? new String(GetRecvPackager(), StandardCharsets.US_ASCII) : null;
    }

    /** Every int field of ParamPack, by name, as the library reads and writes them. */
    private static List<String> paramNames() {
        List<String> names = new ArrayList<>();
        for (Field field : ParamPack.class.getDeclaredFields())
            if (field.getType() == int.class && !Modifier.isStatic(field.getModifiers())) names.add(field.getName());
        names.sort(Comparator.naturalOrder());
        return names;
    }

    @Implementation
    protected int SetPackerParam(ParamPack param) {
        List<String> names = paramNames();
        ByteBuffer data = ByteBuffer.allocate(names.size() * 4);
        for (String name : names) data.putInt(ReflectionHelpers.<Integer>getField(param, name));
        return SendPackager(PARAM, data.array());
    }

    @Implementation
    protected int GetPackerParam(ParamPack param) {
        int sta = SendPackager(PARAM, null);
        if (sta != 0) return sta;
        List<String> names = paramNames();
        byte[] answer = GetRecvPackager();
        if (answer.length != names.size() * 4) return -3;
        ByteBuffer data = ByteBuffer.wrap(answer);
        for (String name : names) ReflectionHelpers.setField(param, name, data.getInt());
        return 0;
    }

    @Implementation
    protected int UpLoadMcu(String mcuPath, USBInterface.OnUpLoadProcessListener proc) {
        return upLoad(MCU_UPLOAD, mcuPath, proc);
    }

    @Implementation
    protected int UpLoadFpga(String fpgaPath, USBInterface.OnUpLoadProcessListener proc) {
        return upLoad(FPGA_UPLOAD, fpgaPath, proc);
    }

    /** Sends the staged file in 256-byte packages. */
    private int upLoad(int command, String path, USBInterface.OnUpLoadProcessListener proc) {
        return ShadowLabelPrinter.upLoad(real, path, 256, proc, part -> SendPackager(command, part));
    }
}
