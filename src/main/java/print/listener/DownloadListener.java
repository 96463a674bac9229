package print.listener;

/**
 * Hears a file download to the printer: progress in percent, or why it failed.
 */
public interface DownloadListener {
    void onProgress(int progress);

    void failure(String message);
}
