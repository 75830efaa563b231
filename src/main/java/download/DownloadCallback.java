/*
 * Callback for download progress, completion and failure, invoked off the main thread.
 */
package download;

import java.io.File;

/**
 * Told how a download goes. Called from the download's background thread.
 */
public interface DownloadCallback {
    void onProgress(int percent);

    void onComplete(File file);

    void onFailure(Throwable error);
}
