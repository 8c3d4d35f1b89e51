/*
 * Checks the recommend module's background server work under Robolectric: the action-log and
 * weekly app-info uploads, the notice and its notification, the app-list and package-name
 * requests, and a download that starts from a partial file. Each test runs init, starts the work
 * through AppManager, TaskManager or a task's parseResponse, then polls with waitFor until
 * preferences, files or server records settle before asserting. parseResponse runs synchronously
 * without a request, so its effects can be checked at once.
 */
package com.quararex.recommend.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.lib.http.TaskManager;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.StandInTest;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The background work against the stand-in: uploads, the notice and the package names. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest extends StandInTest {
    /**
     * Application context of host, set by init, so init must run before any preference or file
     * check.
     */
    private Context ctx;

    /**
     * Preferences holding the counted events; an empty map is read as an uploaded log, a non-empty
     * one as a kept log.
     */
    private SharedPreferences stats() {
        return ctx.getSharedPreferences("recommend_stat_prefs", 0);
    }

    /**
     * ctx is read only after set-up, which either goes through initWithList or must report success
     * from init.
     */
    private void init(boolean withList) throws Exception {
        if (withList) {
            initWithList();
        } else {
            assertTrue(init());
        }
        ctx = host.getApplicationContext();
    }

    @Test
    public void actionLogArrivesDecryptedAndIsCleared() throws Exception {
        init(false);
        StatAgent.onEvent("click_download", "2001");
        StatAgent.onEvent("click_download", "2001");
        // Zeroing the stored last-upload time makes the first call below return true; the wait
        // then sees a new positive time, which is why the repeat call at the end returns false.
        ctx.getSharedPreferences("recommend_pref", 0).edit().putString("time_uploadactionlog", "0").commit();
        assertTrue(AppManager.uploadActionLog(ctx, null));
        waitFor(() -> stats().getAll().isEmpty() && PrefUtil.getActionLogCacheTime(ctx) > 0);

        // Each recorded upload is a JSON array and the log is its first element.
        JSONObject log = server.uploads().get(0).getJSONObject(0);
        assertEquals("rmd_inote", log.getJSONObject("header").getString("appid"));
        assertEquals("ch01", log.getJSONObject("header").getString("channelid"));
        JSONObject click = log.getJSONArray("click").getJSONObject(0);
        // Only the suffix after the bar is checked, and its value 2 shows the two identical events
        // above were merged into one counted entry.
        String key = click.keys().next();
        assertTrue(key.endsWith("|click_download-2001"));
        assertEquals(2, click.getInt(key));
        assertFalse(AppManager.uploadActionLog(ctx, null));
    }

    @Test
    public void actionLogIsKeptWhenTheServerRefusesIt() throws Exception {
        init(false);
        StatAgent.onEvent("crash");
        // Called directly, with no request: returnCode 1 comes back under the lower-case key
        // returncode, and the one stored event is still there.
        Map<String, Object> result = new UploadActionLogTask(ctx, null).parseResponse("{\"returnCode\":1}");
        assertEquals(1, result.get("returncode"));
        assertEquals(1, stats().getAll().size());
        // A body that is not JSON gives error code 106 rather than a returncode.
        assertEquals(106, new UploadActionLogTask(ctx, null).parseResponse("busy").get("errcode"));
    }

    @Test
    public void appInfoGoesOnceAWeek() throws Exception {
        init(false);
        installPackage("com.example.calc", 7);
        // Deleting this file makes the weekly upload due; the wait then looks for tj.rc, and the
        // repeat call at the end is expected to return false.
        new File(Const.Files.FILE_PATH, Const.Files.FILE_NAME_UPLOAD_APPINFO_TIME).delete();
        assertTrue(AppManager.uploadAppInfo(ctx, null));
        waitFor(() -> server.uploads().size() == 1 && MiscUtil.readFile("tj.rc") != null);

        String apps = server.uploads().get(0).getJSONObject(0).getJSONArray("apps").toString();
        // The installed calc entry joins version 7, the literal null and the package name with
        // bars; the message argument prints the whole array if it fails.
        assertTrue(apps, apps.contains("\"com.example.calc\":\"7|null|com.example.calc\""));
        assertFalse(AppManager.uploadAppInfo(ctx, null));
    }

    @Test
    public void noticeIsShownOnceForItsTimestamp() throws Exception {
        init(false);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        AppManager.checkNotify(ctx, null);
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("系统通知", shadowOf(n).getContentTitle().toString());
        assertEquals("新版推荐应用已上线，点击查看。", shadowOf(n).getContentText().toString());
        assertEquals("http://www.recommend.example/news",
                shadowOf(n.contentIntent).getSavedIntent().getData().toString());
        // The notice's timestamp is kept twice, in preferences and in nt.rc, and the second round
        // sends it back as a parameter.
        assertEquals(1350000000000L, PrefUtil.getNotifyCacheTimestamp(ctx));
        assertEquals("1350000000000", MiscUtil.readFile("nt.rc"));

        // A day later the server has nothing newer than the kept timestamp.
        nm.cancelAll();
        ctx.getSharedPreferences("recommend_pref", 0).edit().putString("time_notifyad", "0").commit();
        AppManager.checkNotify(ctx, null);
        // Waiting for both the second request and a positive check time means the second round has
        // finished, so the missing notification after cancelAll is meaningful.
        waitFor(() -> requests("/api/queryNotify").size() == 2 && PrefUtil.getNotifyCacheTime(ctx) > 0);
        assertEquals("1350000000000", requests("/api/queryNotify").get(1).params.get("timestamp"));
        assertNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void aNoticeOpensOnlyAWebLink() throws Exception {
        init(false);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String notice = "{\"resultCode\":0,\"timestamp\":\"1\",\"msg\":\"新版\",\"url\":\"%s\"}";
        // A file URL posts nothing; the https URL below is posted and becomes the data of the
        // content intent.
        new GetNotifyInfoTask(ctx, null).parseResponse(String.format(notice, "file:///sdcard/news.html"));
        assertNull(shadowOf(nm).getNotification(0));
        new GetNotifyInfoTask(ctx, null).parseResponse(String.format(notice, "https://www.recommend.example/news"));
        assertEquals("https://www.recommend.example/news",
                shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getData().toString());
    }

    @Test
    public void aListAnswerWithoutItsListsIsAFailure() throws Exception {
        init(true);
        long time = PrefUtil.getAppListCacheTime(ctx);
        // The 5 ms sleep makes any rewrite of the cache time produce a different value, so the
        // equality below shows the failed answer left it untouched.
        Thread.sleep(5);
        assertEquals(106, new GetAppListTask(ctx, null).parseResponse("{\"resultCode\":1}").get("errcode"));
        assertEquals(time, PrefUtil.getAppListCacheTime(ctx));
    }

    @Test
    public void theListIsAskedForWithNoChannelSet() throws Exception {
        init(false);
        DataCenter.getInstance().strChannelId = null;
        assertTrue(AppManager.updateAppListCache(ctx, null));
        waitFor(() -> DataCenter.getInstance().listAppInfo.getSize() == 3);
        // With the channel id cleared the list still loads, and its request carries no channelid
        // parameter at all.
        assertNull(requests("/api/toplistupdatelist").get(0).params.get("channelid"));
    }

    @Test
    public void anAppNotInTheListDownloadsAndResumes() throws Exception {
        init(false);
        // Part of the file is on the card already.
        new File(Const.Files.FILE_PATH).mkdirs();
        // The directory is created first, then 100 zero bytes are written as the partial calc.apk.
        Files.write(new File(Const.Files.FILE_PATH, "calc.apk").toPath(), new byte[100]);
        DownloadAppFileTask task = new DownloadAppFileTask(ctx, null);
        task.setUrl("http://dl.recommend.example/apk/calc.apk");
        task.setSavePath(Settings.getAppDownloadPath(ctx));
        task.setAppKey("2002", "随手计算器");
        // Queued straight on TaskManager rather than through AppManager; the test passes once the
        // record for key 2002 reaches status 2.
        TaskManager.addTask(task, null, false);
        waitFor(() -> {
            DownloadInfo d = DataCenter.getInstance().listDownload.getDownloadInfo("2002");
            return d != null && d.nStatus == 2;
        });
    }

    @Test
    public void packageNamesGoBackWithTheListRequest() throws Exception {
        init(true);
        installPackage("com.example.reader", 12);
        assertTrue(AppManager.updateAppNameCache(ctx, null));
        waitFor(() -> !PrefUtil.getAppNameList(ctx).isEmpty());
        assertEquals("com.example.weather|com.example.calc|com.example.reader", PrefUtil.getAppNameList(ctx));

        // Zeroing the list time forces a second list request; only reader of the three stored
        // names is installed here, so paknames carries just that one.
        PrefUtil.setAppListCacheTime(ctx, 0);
        AppManager.updateAppListCache(ctx, null);
        waitFor(() -> requests("/api/toplistupdatelist").size() == 2 && PrefUtil.getAppListCacheTime(ctx) > 0);
        assertEquals("com.example.reader", requests("/api/toplistupdatelist").get(1).params.get("paknames"));
    }
}
