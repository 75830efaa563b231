/*
 * Runs one APK download off the main thread: it creates a uniquely named file, copies the URL's
 * body into it in 8 KB chunks, and reports percent progress, then either onComplete with the file
 * or onFailure with the error. Cancelling the download dialog sets the shared cancelled flag,
 * which is checked before each chunk is written and once more after the copy; a cancel ends on the
 * failure path, which deletes the partial file. Whatever the outcome, a main-thread post then
 * dismisses the dialog.
 */
package apps;

import android.app.DialogFragment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import download.DownloadCallback;
import model.AppInfo;
import top.niunaijun.blackboxa.view.apps.AppsFragment;

/**
 * The background block of a shortcut download. It streams the app's download URL to a file in
 * the app's files directory, reports progress and then the file or the error, and closes the
 * download dialog when it ends. Setting the cancel flag stops it and deletes the partial file. Its
 * only caller passes no continuation and kind 2, so neither is kept.
 */
public final class ShortcutDownloadBlock implements s4.l_2 {
    public final AppsFragment fragment;
    public final AtomicBoolean cancelled;
    public final AppInfo appInfo;
    public final DownloadCallback callback;

    public ShortcutDownloadBlock(AppsFragment fragment, AtomicBoolean cancelled, AppInfo appInfo,
            DownloadCallback callback, Object continuation, int kind) {
        this.fragment = fragment;
        this.cancelled = cancelled;
        this.appInfo = appInfo;
        this.callback = callback;
    }

    @Override
    public final Object e(Object scope) {
        File file = null;
        try {
            // createTempFile picks a unique name, so two downloads never write to the same file.
            file = File.createTempFile("shortcut-", ".apk", this.fragment.getActivity().getFilesDir());
            URLConnection connection = new URL(this.appInfo.downloadUrl).openConnection();
            // A connect taking over 15 s or a single read stalling for over 30 s throws
            // SocketTimeoutException, which ends on the failure path.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                // -1 when the server sends no length.
                long total = connection.getContentLengthLong();
                long done = 0;
                int reported = -1;
                byte[] buffer = new byte[8192];
                for (int r; (r = input.read(buffer)) != -1; ) {
                    // Checked before writing, so the chunk read after a cancel is discarded.
                    if (this.cancelled.get()) {
                        throw new CancellationException("Download cancelled");
                    }
                    output.write(buffer, 0, r);
                    done += r;
                    // Progress is reported only when the size is known, once per whole percent.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    // Example: with a total of 200000, the first 8192 bytes give 819200 / 200000 =
                    // 4, so 4 is reported; with an unknown size the percent stays -1, never above
                    // reported, so onProgress is never called.
                    if (percent > reported) {
                        reported = percent;
                        this.callback.onProgress(percent);
                    }
                }
            }
            // Catches a cancel that arrives after the last read, so onComplete never follows a
            // cancel seen here.
            if (this.cancelled.get()) {
                throw new CancellationException("Download cancelled");
            }
            this.callback.onComplete(file);
        } catch (Throwable error) {
            if (file != null) {
                file.delete();
            }
            this.callback.onFailure(error);
        } finally {
            // Runs on every path; dismissAllowingStateLoss avoids the exception a plain dismiss
            // throws once the fragment's state has been saved.
            new Handler(Looper.getMainLooper()).post(() -> {
                DialogFragment dialog = (DialogFragment) this.fragment.getChildFragmentManager().findFragmentByTag("compatible_app_download");
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
            });
        }
        return e4.i_2.a;
    }
}
