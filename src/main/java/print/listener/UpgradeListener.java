package print.listener;

/**
 * Hears a firmware upgrade of the printer: progress in percent, or why it failed.
 */
public interface UpgradeListener {
    void onProgress(int progress);

    void failure(String message);
}
