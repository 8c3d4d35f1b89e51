/*
 * Drives the iNote launcher activity, AutoSyncService and the two self-update download paths under
 * Robolectric, with StandIn setting a local server as the HTTP proxy and keeping a request log the
 * tests count. setUp starts that server before building the activity. tearDown destroys the
 * activity, closes the recommend kit, stops the server and deletes both apk copies, so no test
 * starts with a downloaded file. The sync preferences are keyed with the id from
 * Inote.getUserSndaID(), so the sync test reads and writes the keys the service checks.
 */
package com.quararex.inote.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.quararex.inote.lenovo.activity.PublicSoftWareListActivity;
import com.quararex.inote.lenovo.service.AutoSyncService;
import com.quararex.lib.LocalHttpServer;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.sdw.woa.recommend.api.RecommendAPI;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.net.AppUpdateAsync;
import com.quararex.sdw.woa.recommend.net.MaikuDownloader;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.stub.StandInServer;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher, the sync service and the app's self-update downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InoteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<Inote> inote;

    @Before
    public void setUp() throws Exception {
        // The proxy is set before the activity is built, so any request made during its setup
        // reaches the local server.
        server = StandIn.start();
        inote = Robolectric.buildActivity(Inote.class).setup();
    }

    @After
    public void tearDown() {
        inote.destroy();
        RecommendAPI.closeRecommend(app);
        StandIn.stop(server);
        // Both the card-folder copy and the download-folder copy go, so a later test's length
        // checks never see a file left over from this one.
        new File(Constants.SD_FILE_PATH, "iNote.apk").delete();
        new File("/sdcard/download/iNote.apk").delete();
    }

    @Test
    public void launcherStartsTheKitsAndTheSyncAndOpensBothLists() throws Exception {
        // Draws the launcher window to target/inote.png and prints the path; none of the
        // assertions below depend on it.
        System.out.println("launcher: " + StandIn.picture(inote.get(), "inote"));
        // Two RecommendAPI classes from different packages are checked: the com.quararex.recommend
        // one by its bInit flag, the imported one by isStart().
        assertTrue(com.quararex.recommend.api.RecommendAPI.bInit);
        assertTrue(RecommendAPI.isStart());
        // The launcher stores its own id "rmd_inote" in recommend_pref; the same id is later
        // handed to the software list as the appID extra.
        assertEquals("rmd_inote", app.getSharedPreferences("recommend_pref", 0).getString("recommend_self_app_id", ""));
        // getNextStartedService takes the first service still queued, so this is the first service
        // the launcher started during setup.
        assertEquals(AutoSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        inote.get().findViewById(R.id.open_recommend).performClick();
        assertEquals(AppListActivity.class.getName(), shadowOf(inote.get()).getNextStartedActivity().getComponent().getClassName());
        inote.get().findViewById(R.id.open_softlist).performClick();
        Intent soft = shadowOf(inote.get()).getNextStartedActivity();
        assertEquals(PublicSoftWareListActivity.class.getName(), soft.getComponent().getClassName());
        assertEquals("rmd_inote", soft.getStringExtra("appID"));
    }

    @Test
    public void syncServiceSyncsOnFirstRunAndWhenTheIntervalHasPassed() throws Exception {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String id = Inote.getUserSndaID();
        // Each start uses a fresh service instance and a new startId. No sync time is saved yet,
        // so this start has to sync, which shows as the saved time turning non-zero.
        Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 1);
        StandIn.waitFor("first sync", () -> prefs.getLong("lastSyncTime_prefix" + id, 0) != 0);
        // The first sync fills the category list for "rmd_inote" with the catalogue's three
        // entries.
        assertEquals(3, Constants.listCategorys.get("rmd_inote").size());

        // 10 * 60 * 1000 = 600000 ms, so the next three starts all see a last sync ten minutes
        // ago.
        long recent = System.currentTimeMillis() - 10 * 60 * 1000;
        prefs.edit().putLong("lastSyncTime_prefix" + id, recent).putInt("background_sync_time" + id, 30).commit();
        // This count is taken before the next starts, so the final assertion judges only what
        // those starts add.
        int syncs = listRequests();
        // The interval is 30 minutes and only 10 have passed, so this start must not sync.
        Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 2);
        // An interval of 0 also gets a start, and the final count shows it did not sync either.
        prefs.edit().putInt("background_sync_time" + id, 0).commit();
        Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 3);

        // With a 5-minute interval, ten minutes is past due, so this start syncs.
        prefs.edit().putInt("background_sync_time" + id, 5).commit();
        Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 4);
        // waitFor returns once the saved time moves past recent, that is, once the sync has
        // finished.
        StandIn.waitFor("second sync", () -> prefs.getLong("lastSyncTime_prefix" + id, 0) > recent);
        // Only the last start, 10 minutes after a sync with a 5-minute interval, synced.
        assertEquals(syncs + 1, listRequests());
    }

    /**
     * Each sync makes one request to the toplist update path, so this count of the server's log
     * stands for the number of syncs.
     */
    private int listRequests() {
        int n = 0;
        for (StandInServer.Request r : server.requests()) {
            n += r.path.equals("/services/recommend/toplistupdatelist") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void selfUpdateDownloadsReachTheInstallIntent() throws Exception {
        // External storage reports as mounted and both target folders exist, so each downloader
        // can write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Constants.SD_FILE_PATH).mkdirs();
        new File("/sdcard/download").mkdirs();
        // The install intent goes through the application context, which is why the app's queue of
        // started activities is watched rather than the activity's.
        MaikuDownloader.download("rmd_inote", new SoftWare(), inote.get());
        StandIn.waitFor("install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The file URI shows that Constants.SD_FILE_PATH resolves to /sdcard/sdwoa.
        assertEquals(Uri.parse("file:///sdcard/sdwoa/iNote.apk"), shadowOf(app).getNextStartedActivity().getData());
        // More than 50000 bytes shows the whole body was saved, not just an empty or partial file.
        assertTrue(new File(Constants.SD_FILE_PATH, "iNote.apk").length() > 50000);

        // AppUpdateAsync fetches the same update URL into /sdcard/download and reports success by
        // toast. The equal lengths below show that both paths saved the same body.
        new AppUpdateAsync(inote.get()).execute(Inote.needUpdateAppURL);
        StandIn.waitFor("download", () -> "下载完成，可以安装".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the task's ProgressDialog, which stays open with an install button
        // and a quit button.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(new File(Constants.SD_FILE_PATH, "iNote.apk").length(), new File("/sdcard/download/iNote.apk").length());
        // Idling the main looper runs the click's queued work before the started activity is read
        // from the activity's own queue.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Uri.fromFile(new File("/sdcard/download/iNote.apk")), shadowOf(inote.get()).getNextStartedActivity().getData());
        // The negative button ends the launcher, seen as isFinishing() turning true.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(inote.get().isFinishing());
    }

    @Test
    public void selfUpdateWithoutContentLengthInstallsWhereAllowedAndElseEndsWithNoResult() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Constants.SD_FILE_PATH).mkdirs();
        // This server sends headers with a length of 0 and then a 70000-byte body, so the client
        // is never given a Content-Length.
        try (LocalHttpServer chunked = new LocalHttpServer((ex, req) -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(new byte[70000]);
            }
        })) {
            MaikuDownloader.download("rmd_inote", new SoftWare(), inote.get());
            StandIn.waitFor("install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
            // MaikuDownloader still reads to the end of the stream, so all 70000 bytes reach the
            // file.
            assertEquals(70000, new File(Constants.SD_FILE_PATH, "iNote.apk").length());
            // AppUpdateAsync refuses an unknown size: the task ends with no downloaded size.
            AppUpdateAsync update = new AppUpdateAsync(inote.get());
            update.execute(Inote.needUpdateAppURL);
            // get waits up to ten seconds for the background task and returns its null result.
            assertNull(update.get(10, TimeUnit.SECONDS));
        }
    }
}
