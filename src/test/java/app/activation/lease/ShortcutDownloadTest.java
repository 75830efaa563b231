/*
 * Drives ActivationTask through an AppsFragment hosted in the gate activity, against a local HTTP
 * server. The server sends half of a 20000-byte file and then waits for the test's release latch.
 * That pause lets a test inspect or cancel the download dialog mid-transfer. Recorder reports
 * progress, the finished file or the failure through latches that the test thread awaits. The
 * tests call download, wait for the first progress, act, count down release and call awaitEnd
 * before checking results.
 */
package app.activation.lease;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.valsalio.reteste.secure.RetesteGateActivity;
import download.DownloadCallback;
import model.AppInfo;
import top.niunaijun.blackboxa.view.apps.AppsFragment;
import top.niunaijun.blackboxa.view.list.CompatibleAppDownloadDialog;

@RunWith(RobolectricTestRunner.class)
public class ShortcutDownloadTest {
    private final byte[] apk = new byte[20000];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Activity activity;
    private AppsFragment fragment;
    private final Recorder callback = new Recorder();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            // Each byte holds its index cast to byte, so a lost or reordered chunk changes the
            // compared content.
            apk[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends half of the file, then waits for the test before sending the rest.
        server.createContext("/slow.apk", exchange -> {
            // The full length is announced first. The flush then pushes the first 10000 bytes out,
            // so the client can report progress while the handler waits.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk, 0, apk.length / 2);
                body.flush();
                release.await(10, TimeUnit.SECONDS);
                body.write(apk, apk.length / 2, apk.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        activity = Robolectric.buildActivity(RetesteGateActivity.class).setup().get();
        fragment = new AppsFragment();
        // commitNow attaches the fragment before any download starts.
        activity.getFragmentManager().beginTransaction().add(fragment, "apps").commitNow();
    }

    @After
    public void tearDown() {
        // Releases a handler that is still waiting, so its thread is not left blocked for ten
        // seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String url) {
        new ActivationTask(fragment, new AppInfo("Player", url), callback, 1).e(null);
        // Idling the main looper runs work posted to the UI thread, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CompatibleAppDownloadDialog dialog() {
        // Pending transactions run first so that a just-added or just-removed dialog is seen; the
        // lookup gives null when none is attached.
        fragment.getChildFragmentManager().executePendingTransactions();
        return (CompatibleAppDownloadDialog) fragment.getChildFragmentManager().findFragmentByTag("compatible_app_download");
    }

    private void awaitEnd() throws InterruptedException {
        assertTrue(callback.ended.await(10, TimeUnit.SECONDS));
        // The job closes the dialog after it has reported its end.
        while (fragment.downloadJob.b()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsTheAppWhileTheDialogShows() throws Exception {
        download(url("/slow.apk"));
        // started opens on the first progress report, so the dialog is checked while the second
        // half is still held back.
        assertTrue(callback.started.await(10, TimeUnit.SECONDS));
        AlertDialog shown = (AlertDialog) dialog().getDialog();
        assertEquals("Player", shadowOf(shown).getTitle().toString());
        assertEquals("Baixando o aplicativo para o atalho...", shadowOf(shown).getMessage().toString());
        release.countDown();
        awaitEnd();
        assertNull(callback.failure);
        assertArrayEquals(apk, Files.readAllBytes(callback.file.toPath()));
        assertEquals(Integer.valueOf(100), callback.progress.get(callback.progress.size() - 1));
        assertNull(dialog());
    }

    @Test
    public void runningJobIsKeptAndCancellingTheDialogStopsIt() throws Exception {
        download(url("/slow.apk"));
        assertTrue(callback.started.await(10, TimeUnit.SECONDS));
        c5.x0_2 job = fragment.downloadJob;
        CompatibleAppDownloadDialog first = dialog();
        // A second request during the first keeps the same job and the same single dialog.
        download(url("/slow.apk"));
        assertSame(job, fragment.downloadJob);
        assertSame(first, dialog());
        assertEquals(1, fragment.getChildFragmentManager().getFragments().size());
        first.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.downloadCancelled.get());
        // Release lets the transfer end. The cancelled job must then report CancellationException
        // and leave no .apk file behind.
        release.countDown();
        awaitEnd();
        assertTrue(callback.failure instanceof CancellationException);
        assertEquals(0, activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".apk")).length);
    }

    @Test
    public void addressThatDoesNotAnswerReportsAFailure() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with no listener, so the
        // connection is refused and started never opens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        download("http://127.0.0.1:" + closedPort + "/slow.apk");
        awaitEnd();
        assertTrue(callback.failure instanceof ConnectException);
        assertNull(callback.file);
        assertNull(dialog());
    }

    private static final class Recorder implements DownloadCallback {
        /**
         * These values are written by whichever thread delivers the callbacks and read by the test
         * thread. Counting down a latch that is already at zero does nothing, so repeated progress
         * reports are harmless.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        volatile File file;
        volatile Throwable failure;

        @Override
        public void onProgress(int percent) {
            progress.add(percent);
            started.countDown();
        }

        @Override
        public void onComplete(File file) {
            this.file = file;
            ended.countDown();
        }

        @Override
        public void onFailure(Throwable error) {
            failure = error;
            ended.countDown();
        }
    }
}
