/*
 * Runs DownloadFileTask subclasses through runQueued against a LocalHttpServer that returns 404
 * for paths ending in missing.apk and serves one fixed 3000-byte array for every other path.
 * Recorder appends each listener call to events, so each test compares the whole call order, while
 * the callback collects the result maps and runQueued returns one of them. The cases cover a fresh
 * download with its notification, a resume of a 1000-byte partial file using a Range header, a
 * complete file reported as already downloaded unless resuming is turned off, and a 404 that fails
 * with code 107 and leaves no file.
 */
package com.quararex.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.DownloadFileTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.quararex.lib.LocalHttpServer.runQueued;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** File download with resume and notification, through DownloadFileTask and the queue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists take the entries added from the download's thread while the test thread
     * reads them.
     */
    private final List<Map<String, Object>> results = new CopyOnWriteArrayList<>();
    private final ICallBack callback = results::add;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final byte[] data = new byte[3000];
    private LocalHttpServer server;
    private File dir;

    /** Records the listener calls HttpUtil makes, in order; runs of progress count as one. */
    class Recorder extends DownloadFileTask {
        Recorder(String name) {
            super(ctx, callback);
            setUrl("http://lib.example/files/" + name);
            // Each Recorder saves into the test's temporary apk folder under the URL's last path
            // segment, which is what saved(name) points to.
            setSavePath(dir.getPath());
        }
        @Override public void OnGetSize(long n) { super.OnGetSize(n); events.add("size " + n); }
        @Override public void OnBeginTask(String url, long n, String path) {
            super.OnBeginTask(url, n, path);
            events.add("begin " + n);
        }
        @Override public void OnNotifyProcess(long n) {
            super.OnNotifyProcess(n);
            // A new entry is started only when the last event is not progress, and then it is
            // overwritten with the newest count. Many steps from 0 to 3000 therefore read as one
            // "progress to 3000". This relies on an earlier event already being in the list.
            if (!events.get(events.size() - 1).startsWith("progress")) {
                events.add("progress");
            }
            events.set(events.size() - 1, "progress to " + n);
        }
        @Override public void OnFinishedTask(String path) { super.OnFinishedTask(path); events.add("finished"); }
        @Override public void OnFailed(int code) { super.OnFailed(code); events.add("failed " + code); }
        @Override public void OnAlreadyDownload(String path) { super.OnAlreadyDownload(path); events.add("already"); }
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < data.length; i++) {
            // i * 7 wraps when cast to byte, so for example i = 40 gives 280, stored as 24. The
            // varied pattern makes a resume at the wrong offset show up as different bytes.
            data[i] = (byte) (i * 7);
        }
        dir = tmp.newFolder("apk");
        server = new LocalHttpServer((ex, req) -> {
            if (req.path.endsWith("missing.apk")) {
                LocalHttpServer.send(ex, 404, new byte[0]);
            } else {
                LocalHttpServer.sendFile(ex, req, data);
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    private File saved(String name) {
        return new File(dir, name);
    }

    @Test
    public void downloadSavesTheFileReportsInOrderAndNotifies() throws Exception {
        Map<String, Object> map = runQueued(new Recorder("app.apk"), results);

        // For a completed download, both errcode and tasktype are 1.
        assertEquals(1, map.get("errcode"));
        assertEquals(1, map.get("tasktype"));
        assertEquals(saved("app.apk").getAbsolutePath(), map.get("path"));
        assertArrayEquals(data, Files.readAllBytes(saved("app.apk").toPath()));
        // "begin 0" because no file existed, so the download starts at offset 0.
        assertEquals(Arrays.asList("size 3000", "begin 0", "progress to 3000", "finished"), events);
        // With no partial file, the first request carries no Range header.
        assertNull(server.requests.get(0).range);

        List<Notification> shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // One notification is left, titled with the file name and showing completion.
        assertEquals(1, shown.size());
        assertEquals("app.apk", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("下载已完成", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void partialFileIsResumedWithRange() throws Exception {
        // The first 1000 bytes are written as a partial file, so the task should continue from
        // offset 1000.
        Files.write(saved("part.apk").toPath(), Arrays.copyOf(data, 1000));

        Map<String, Object> map = runQueued(new Recorder("part.apk"), results);

        assertEquals(1, map.get("errcode"));
        // The Range "bytes=1000-" asks for everything from the existing length, and begin reports
        // that same 1000 as the start.
        assertEquals("bytes=1000-", server.requests.get(0).range);
        assertEquals(Arrays.asList("size 3000", "begin 1000", "progress to 3000", "finished"), events);
        assertArrayEquals(data, Files.readAllBytes(saved("part.apk").toPath()));
    }

    @Test
    public void completeFileIsAlreadyDownloadedUnlessDownloadedAgain() throws Exception {
        Files.write(saved("done.apk").toPath(), data);

        Map<String, Object> map = runQueued(new Recorder("done.apk"), results);
        // Code 110 means already downloaded, and the result map still carries the file's path.
        assertEquals(110, map.get("errcode"));
        assertEquals(saved("done.apk").getAbsolutePath(), map.get("path"));
        assertEquals(Arrays.asList("already"), events);

        // "Download again" turns resuming off: the file is fetched whole once more.
        events.clear();
        Recorder again = new Recorder("done.apk");
        // With resuming turned off, the complete file is fetched whole again, with no Range header
        // and starting from 0.
        again.setContinue(false);
        assertEquals(1, runQueued(again, results).get("errcode"));
        // Index 1 is the second run's request, because the first run already put one entry in the
        // log.
        assertNull(server.requests.get(1).range);
        assertEquals(Arrays.asList("size 3000", "begin 0", "progress to 3000", "finished"), events);
    }

    @Test
    public void missingFileFailsWith107() throws Exception {
        Map<String, Object> map = runQueued(new Recorder("missing.apk"), results);

        assertEquals(107, map.get("errcode"));
        assertEquals("文件不存在", map.get("errmsg"));
        assertEquals(Arrays.asList("failed 107"), events);
        // The 404 leaves the folder empty: no file is created, not even an empty one.
        assertEquals(0, dir.list().length);
    }
}
