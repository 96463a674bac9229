package com.esc;

/**
 * Log switches of the ESC printer layer: Print logs what it writes and reads while they are on.
 */
public class PrinterHelper {
    public static boolean isLog = false;
    public static boolean isWriteLog = false;
    public static boolean isReadLog = false;
}
