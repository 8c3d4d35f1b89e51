/*
 * Tests RecommendAPI's init checks, the parameters it sends, its update counts, its daily service
 * and the database helper, against the server and fresh singletons set up by StandInTest. Request
 * parameters are compared with values that the same ThreeDES helper encrypts and hex-encodes. The
 * service tests advance the main looper by a day and drain AsyncTask's serial executor. They then
 * count which periodic requests reached the server before and after stopService.
 */
package com.quararex.recommend.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.StandInTest;
import com.quararex.recommend.db.AppDBHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.ThreeDES;
import com.quararex.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecommendAPITest extends StandInTest {

    /**
     * Encrypts the UTF-8 text with this fixed 24-byte key and hex-encodes the result, the form in
     * which the list request's parameters are expected.
     */
    private static String hex(String text) throws Exception {
        return ThreeDES.byte2hex(ThreeDES.encrypt("REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), text.getBytes("utf-8")));
    }

    @Test
    public void initRefusesABlankIdOrAMissingPermission() throws Exception {
        // A blank id is refused with a toast before any permission is checked.
        assertFalse(RecommendAPI.init(host, " ", "ch01"));
        assertEquals("AppId must be seted", ShadowToast.getTextOfLatestToast());

        // The permission list replaced here lacks READ_PHONE_STATE, so init fails on that one.
        // bInit stays false and the recommend activity does not open.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).requestedPermissions =
                new String[] {"android.permission.INTERNET", "android.permission.WRITE_EXTERNAL_STORAGE"};
        assertFalse(init());
        assertEquals("android.permission.READ_PHONE_STATE permission not allow, please add first",
                ShadowToast.getTextOfLatestToast());
        assertFalse(RecommendAPI.bInit);
        assertFalse(RecommendAPI.openRecommendActivity(host));
    }

    @Test
    public void initOpensTheDatabaseAndRunsTheQueue() throws Exception {
        RecommendAPI.setSdid("sd-7");
        RecommendAPI.setPhoneNum("13800000000");
        initWithList();
        StandInServer.Request list = requests("/api/toplistupdatelist").get(0);
        // The sdid, the phone number (sent as username) and the channel each arrive encrypted.
        assertEquals(hex("sd-7"), list.params.get("sdid"));
        assertEquals(hex("13800000000"), list.params.get("username"));
        assertEquals(hex("ch01"), list.params.get("channelid"));
        assertEquals(3, DataCenter.getInstance().getDB().getAppInfoList().getSize());

        RecommendAPI.setFromPos(host, Const.Pos.SETTING);
        RecommendAPI.onCrash();
        // Both setFromPos and onCrash write to recommend_stat_prefs, and the crash shows up as
        // "|crash=1" in one of its values.
        assertEquals(Const.Pos.SETTING, host.getSharedPreferences("recommend_stat_prefs", 0).getInt("from_pos", -1));
        assertTrue(host.getSharedPreferences("recommend_stat_prefs", 0).getAll().toString().contains("|crash=1"));
        RecommendAPI.close();
        // close also closes the database that init opened.
        assertFalse(DataCenter.getInstance().db.isOpen());
    }

    @Test
    public void updateCountHasUpdatesAndNewApps() throws Exception {
        initWithList();
        Context ctx = host.getApplicationContext();
        installPackage("com.example.weather", 1);
        installPackage("com.example.calc", 7);
        // Of the two packages installed here, one counts as an update against the list's versions.
        assertEquals(1, RecommendAPI.getUpdateCount(ctx));

        // A later list has an app the one before did not have.
        DataCenter.getInstance().getDB().deleteAppInfoById("2003");
        PrefUtil.setAppListCacheTime(ctx, 0);
        // Zeroing the cache time makes this a second list request rather than a use of the cached
        // list. App 2003, deleted from the database, then comes back marked new, so the count goes
        // from 1 to 2.
        AppManager.updateAppListCache(ctx, null);
        waitFor(() -> requests("/api/toplistupdatelist").size() == 2 && app("2003").isNew);
        assertEquals(2, RecommendAPI.getUpdateCount(ctx));
    }

    @Test
    public void serviceRunsItsTasksDailyUntilStopped() throws Exception {
        assertTrue(init());
        // A zero upload time and a deleted app-info time file make both uploads due at the next
        // daily run.
        host.getSharedPreferences("recommend_pref", 0).edit().putString("time_uploadactionlog", "0").commit();
        new File(Const.Files.FILE_PATH, Const.Files.FILE_NAME_UPLOAD_APPINFO_TIME).delete();
        new RecommendAPI().startService(host);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drainTasks();
        // Starting the service sends nothing at once; its tasks wait for the clock.
        assertEquals(0, server.requests().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        // One day later: two uploads, one notify query and one list request.
        waitFor(() -> server.uploads().size() == 2 && requests("/api/queryNotify").size() == 1
                && requests("/api/toplistupdatelist").size() == 1);

        new RecommendAPI().stopService(host);
        drainTasks();
        int before = server.requests().size();
        // The action log would be due again, so a task still posted would send it.
        host.getSharedPreferences("recommend_pref", 0).edit().putString("time_uploadactionlog", "0").commit();
        // After stopService another day passes without any new request, even with the action log
        // due again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        drainTasks();
        assertEquals(before, server.requests().size());
    }

    @Test
    public void aSecondStartLeavesNoTaskAfterStop() throws Exception {
        assertTrue(init());
        new RecommendAPI().startService(host);
        new RecommendAPI().startService(host);
        // Two starts followed by one stop must leave no task behind, which the zero request count
        // after a day checks.
        new RecommendAPI().stopService(host);
        // A second past the day, so the queue starts what a task still posted would add.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1).plusSeconds(1));
        drainTasks();
        assertEquals(0, server.requests().size());
    }

    @Test
    public void theDatabaseReportsWhatItStored() throws Exception {
        initWithList();
        AppDBHelper db = DataCenter.getInstance().getDB();
        // Adding an app that the list already stored still returns true.
        assertTrue(db.addAppInfo(app("2001")));
        DownloadInfo d = new DownloadInfo();
        d.strAppKey = "2001";
        d.strFileName = "weather.apk";
        // The title column may not be empty.
        assertFalse(db.addDownloadInfo(d));
        d.strFileTitle = "晴雨天气";
        assertTrue(db.addDownloadInfo(d));
        // The overload with explicit fields stores a record with a title, so it succeeds.
        assertTrue(db.addDownloadInfo("2001", "晴雨天气", "weather.apk", 300, 100, "u", "p", 1));
        // An image record is stored from a 1×1 bitmap under its URL.
        assertTrue(db.addImageInfo("http://res.recommend.example/x.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }
}
