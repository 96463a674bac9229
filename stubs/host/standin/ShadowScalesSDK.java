// Stand-in for the vendor scale library's native methods, over a stand-in scale (a Robolectric shadow).
package standin;

import NorneZo.ScalesOS.ScalesSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the vendor scale library (its native methods, as Robolectric shadows) over a
 * stand-in scale: the device file that Open names holds the scale's raw gross readings, one per
 * line. Each ReadThread poll takes the next reading, if any (else the last one again), builds a
 * report with the current zero and tare and hands it to ScalesSDK.OPO_OnOPOModule, as the library
 * does. Results: 1 done, 0 not (the scale is not open).
 */
@Implements(ScalesSDK.class)
public class ShadowScalesSDK {
    private static BufferedReader device;
    private static boolean autoMode;
    private static int reading, zero, tare;
    private static String latest = "";

    @Resetter
    public static synchronized void reset() {
        close();
        autoMode = false;
        reading = zero = tare = 0;
        latest = "";
    }

    @Implementation
    protected static int SetModuleCallBack(String callbackClass) {
        return 1;
    }

    @Implementation
    protected static synchronized int SetAutoMode() {
        autoMode = device != null;
        return autoMode ? 1 : 0;
    }

    @Implementation
    protected static synchronized int Open(String path) {
        close();
        try {
            device = new BufferedReader(new FileReader(path));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    private static synchronized int close() {
        if (device == null) return 0;
        try {
            device.close();
        } catch (IOException ignored) {
        }
        device = null;
        autoMode = false;
        return 1;
    }

    @Implementation
    protected int Close() {
        return close();
    }

    @Implementation
    protected String GetResult() {
        synchronized (ShadowScalesSDK.class) {
            return latest;
        }
    }

    @Implementation
    protected int Zero() {
        synchronized (ShadowScalesSDK.class) {
            if (device == null) return 0;
            zero = reading;
            return 1;
        }
    }

    @Implementation
    protected int Tare() {
        synchronized (ShadowScalesSDK.class) {
            if (device == null) return 0;
            tare = reading - zero;
            return 1;
        }
    }

    @Implementation
    protected int PreTare(int value) {
        synchronized (ShadowScalesSDK.class) {
            if (device == null) return 0;
            tare = value;
            return 1;
        }
    }

    @Implementation
    protected int ExitTare() {
        return PreTare(0);
    }

    @Implementation
    protected String OPOModuleSend(int model, int type, byte[] data, int len) {
        synchronized (ShadowScalesSDK.class) {
            return device != null ? "OK" : "ERR";
        }
    }

    /**
     * The report's fields: mode, status, zero, unit, net, tare, gross, net x 10, temperature AD,
     * zero AD, original AD, filtered AD, flag (1 while a tare is set).
     */
    @Implementation
    protected static void ReadThread(boolean foregroundGetWeightReport) throws IOException {
        String report;
        synchronized (ShadowScalesSDK.class) {
            if (device == null || !foregroundGetWeightReport) return;
            String line = device.readLine();
            if (line != null && !line.trim().isEmpty()) reading = Integer.parseInt(line.trim());
            int gross = reading - zero, net = gross - tare;
            latest = (autoMode ? 1 : 0) + ",0," + (gross == 0 ? 1 : 0) + ",0," + net + "," + tare + ","
                    + gross + "," + net * 10 + "," + reading + "," + zero + "," + reading + ","
                    + reading + "," + (tare != 0 ? 1 : 0);
            report = latest;
        }
        ReflectionHelpers.callStaticMethod(ScalesSDK.class, "OPO_OnOPOModule", ClassParameter.from(String.class, report));
    }

    /** Takes the programme in 1 KiB parts, reporting (1, bytes taken, size) after each. */
    @Implementation
    protected int DownloadProgramme(String path) {
        byte[] programme;
        try {
            programme = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return 0;
        }
        synchronized (ShadowScalesSDK.class) {
            if (device == null) return 0;
        }
        for (int taken = 0; taken < programme.length; ) {
            taken = Math.min(taken + 1024, programme.length);
            ReflectionHelpers.callStaticMethod(ScalesSDK.class, "OnDownLoadProcess", ClassParameter.from(int.class, 1),
                    ClassParameter.from(int.class, taken), ClassParameter.from(int.class, programme.length));
        }
        return 1;
    }
}
