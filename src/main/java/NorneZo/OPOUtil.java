/*
 * Holds static helpers: two logging hooks that USBInterface calls with status messages, and a
 * check that finds the calling app's own process among the running processes and reports whether
 * it is outside the foreground.
 */
package NorneZo;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class OPOUtil {
    public static void SetLogPath(String strPath) {

    }
    public static void WriteLog(String strMsg) {

    }

    /**
     * 判断app是否处于后台
     */
    public static boolean isAPPBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        if (appProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
                // Any importance other than exactly IMPORTANCE_FOREGROUND, such as a visible or
                // foreground-service level, is reported as background.
                if (appProcessInfo.processName.equals(context.getPackageName())) {
                    //返回值IMPORTANCE_FOREGROUND这个值，则说明app位于前台
                    return appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // Returns false, meaning foreground, when the process list is null or no entry carries
        // this package name.
        return false;
    }
}
