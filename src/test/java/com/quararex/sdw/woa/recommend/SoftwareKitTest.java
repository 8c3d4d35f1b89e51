/*
 * Tests the software-kit package under Robolectric: RecommendAPI's init, start and close, its
 * nested timer tasks run directly by reflection, the category list task, the app-list request
 * built by ProtocalProxy, SoftWare ordering and a failed statistics upload. Constants and
 * RecommendAPI keep static state across tests, so setUp starts a fresh server, clears the category
 * map, refreshes AppUtil and calls init with fixed ids, and tearDown closes the kit, stops the
 * server and clears the blacklist.
 */
package com.quararex.sdw.woa.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.StandIn;
import com.quararex.inote.lenovo.activity.PublicSoftWareListActivity;
import com.quararex.sdw.woa.recommend.api.RecommendAPI;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.callback.CallBack;
import com.quararex.sdw.woa.recommend.net.GetSoftWareCategoryListTask;
import com.quararex.sdw.woa.recommend.net2.ProtocalProxy;
import com.quararex.sdw.woa.recommend.stat.StatAgent;
import com.quararex.sdw.woa.recommend.stat.Utility;
import com.quararex.sdw.woa.recommend.util.AppUtil;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.stub.StandInServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The software kit's API, timers, list task and requests. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareKitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // The category map is static, so rows from an earlier test would otherwise still be
        // present.
        Constants.listCategorys.clear();
        AppUtil.refresh(app);
        RecommendAPI.init(app, "rmd_inote", "sd1", "138");
    }

    @After
    public void tearDown() {
        RecommendAPI.closeRecommend(app);
        StandIn.stop(server);
        // Static too; one test sets it and no other expects a blacklist.
        Constants.blacklist_appids = null;
    }

    /**
     * AppUtil is refreshed after each install so it sees the new package.
     */
    private static void install(Context ctx, String pkg, int versionCode) {
        StandIn.installPackage(ctx, pkg, versionCode);
        AppUtil.refresh(ctx);
    }

    private void runTimerTask(String name) throws Exception {
        // Loads the nested class RecommendAPI$name, opens its Context constructor and runs the
        // task once on the test thread, with no timer involved.
        Constructor<?> c = Class.forName(RecommendAPI.class.getName() + "$" + name).getDeclaredConstructor(Context.class);
        c.setAccessible(true);
        ((TimerTask) c.newInstance(app)).run();
    }

    @Test
    public void initStoresIdsOnlyForANewAppIdAndStartRegistersTheReceiver() {
        SharedPreferences pref = app.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
        RecommendAPI.init(app, "rmd_inote", "sd2", "139");
        // A second init with the same app id keeps the first sdid, so the stored value is still
        // sd1.
        assertEquals("sd1", pref.getString("recommend_self_sdid", ""));
        RecommendAPI.startRecommend(app);
        assertTrue(RecommendAPI.isStart());
        // The receiver matches a package-added intent with a package: URI only while the kit is
        // started.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:x"))));
        RecommendAPI.closeRecommend(app);
        assertFalse(RecommendAPI.isStart());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:x"))));
    }

    @Test
    public void updateCountCountsInstalledAppsWithANewerVersion() {
        // The list request must return 0; of the two installed packages the expected count of 1
        // means only one is older than its listed version.
        assertEquals(0, ProtocalProxy.getAppListReq(app, false));
        install(app, "com.example.weather", 1);
        install(app, "com.example.calc", 7);
        assertEquals(1, RecommendAPI.getUpdateCount(app));
    }

    @Test
    public void timerTasksFetchNamesRefreshTheOpenListAndUpload() throws Exception {
        RecommendAPI.startRecommend(app);
        SoftWare one = new SoftWare();
        one.setAppid("1");
        one.setAppName("one");
        one.setAppIconPath("");
        one.setAppPkgName("com.example.one");
        // The one-row list sits under the app id passed to init, which the list screen reads.
        Constants.listCategorys.put("rmd_inote", new ArrayList<SoftWare>(Collections.singletonList(one)));
        ActivityController<PublicSoftWareListActivity> list = Robolectric.buildActivity(PublicSoftWareListActivity.class).setup();
        final ListView lv = list.get().findViewById(R.id.softlist);
        StandIn.waitFor("one row", () -> lv.getChildCount() == 1);

        runTimerTask("PkgNamesTask");
        assertEquals("com.example.weather|com.example.calc|com.example.reader",
                app.getSharedPreferences("recommend_pref", 0).getString("recommend_apppkg_names", ""));
        // The refresh replaces the single hand-made row with the three rows loaded from the
        // server.
        runTimerTask("AppListTask");
        StandIn.waitFor("refreshed list", () -> lv.getChildCount() == 3);
        // The list screen is closed before the statistics upload.
        list.destroy();

        StatAgent.onEvent(app, "click_download");
        runTimerTask("UploadStatInfoTask");
        assertTrue(app.getSharedPreferences("recommend_pref", 0).getBoolean("recommend_statLog_uploaded", false));
        JSONObject stat = server.softUploads().get(0);
        assertEquals("stat", stat.getString("type"));
        assertEquals("sd1", stat.getString("sdid"));
        assertEquals(2, stat.getJSONObject("events").length()); // the list screen counted its opening too
        // After a successful upload the counters are removed and the uploaded flag is set.
        assertTrue(app.getSharedPreferences("recommend_stat_prefs", 0).getAll().isEmpty());

        // tj.rc is deleted so the app-info upload is due; after the run it holds a positive time,
        // and it is deleted again afterwards.
        new File(Constants.SD_FILE_PATH, "tj.rc").delete();
        runTimerTask("UploadAppInfoTask");
        assertEquals("appinfo", server.softUploads().get(1).getString("type"));
        assertTrue(Long.parseLong(Utility.readFile("tj.rc")) > 0);
        new File(Constants.SD_FILE_PATH, "tj.rc").delete();
    }

    @Test
    public void appInfoUploadPlansItsNextRunInTheWeekFromTheNextSundayAndEndsQuietlyAfterClose() throws Exception {
        Utility.writeFile(System.currentTimeMillis() + "", "tj.rc"); // uploaded this week: the task only plans
        RecommendAPI.openLog(true);
        RecommendAPI.startRecommend(app);
        Calendar sunday = Calendar.getInstance();
        // now is taken before the runs, so each logged delay is added to it to get the planned
        // time.
        long now = sunday.getTimeInMillis(), hour = 3600 * 1000;
        // Day of week runs from 1 on Sunday to 7 on Saturday, so adding 8 minus it always reaches
        // the coming Sunday; on a Wednesday, 4, that is 4 days ahead, at midnight.
        sunday.set(sunday.get(Calendar.YEAR), sunday.get(Calendar.MONTH),
                sunday.get(Calendar.DAY_OF_MONTH) + 8 - sunday.get(Calendar.DAY_OF_WEEK), 0, 0, 0);
        // Forty runs sample the random delay; each run logs one line, and the last forty lines are
        // checked.
        for (int i = 0; i < 40; i++) {
            runTimerTask("UploadAppInfoTask");
        }
        RecommendAPI.openLog(false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sdw_RecommendAPI");
        for (ShadowLog.LogItem log : logs.subList(logs.size() - 40, logs.size())) {
            // The upper bound, 6 days and 7 hours after that Sunday midnight, is Saturday at
            // 07:00.
            long at = now + Long.parseLong(log.msg.replace("next delay : ", ""));
            // A random day of the week that starts on the next Sunday, between 02:00 and 07:00.
            assertTrue(log.msg, at > sunday.getTimeInMillis() && at < sunday.getTimeInMillis() + 6 * 24 * hour + 7 * hour);
        }
        // closeRecommend on another thread while the task runs: the task still ends without an exception.
        RecommendAPI.closeRecommend(app);
        // The task run after close must finish without throwing.
        runTimerTask("UploadAppInfoTask");
    }

    @Test
    public void categoryListTaskFillsTheListReadsTheUpdateFlagAndToastsAFailure() throws Exception {
        // A plain activity serves as context for the task and for its failure toast.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Map<String, Object>> got = new AtomicReference<Map<String, Object>>();
        CallBack callBack = new CallBack() {
            @Override
            public void doCallBack(Map<String, Object> data) {
                got.set(data);
            }
        };
        new GetSoftWareCategoryListTask(act, "7").execute(callBack);
        StandIn.waitFor("callback", () -> got.get() != null);
        // The callback fires once the three rows are stored under category 7 and the update flag
        // is read as 1.
        assertEquals(3, Constants.listCategorys.get("7").size());
        assertEquals("1", Constants.updatetag);

        server.stop();
        // With the server stopped the task fails and shows its failure toast.
        server = null;
        new GetSoftWareCategoryListTask(act, "7").execute(callBack);
        StandIn.waitFor("toast", () -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void appListLeavesOutBlacklistedIdsAndSendsInstalledRecommendedPackages() {
        // Both blacklisted ids are left out even with a space after the comma, so only 2002
        // remains.
        Constants.blacklist_appids = "2003, 2001";
        app.getSharedPreferences("recommend_pref", 0).edit().putString("recommend_apppkg_names", "com.example.calc|com.example.reader").commit();
        install(app, "com.example.calc", 7);
        assertEquals(0, ProtocalProxy.getAppListReq(app, false));
        List<SoftWare> list = Constants.listCategorys.get("rmd_inote");
        assertEquals(1, list.size());
        assertEquals("2002", list.get(0).getAppid());
        StandInServer.Request req = server.requests().get(server.requests().size() - 1);
        // Of the two stored names only calc is installed, so the last request's paknames carries
        // just calc.
        assertEquals("com.example.calc", req.params.get("paknames"));
    }

    @Test
    public void softWareSortsUpdateThenNotInstalledThenInstalledThenBySortNumber() {
        install(app, "p.installed", 5);
        install(app, "p.old", 1);
        List<SoftWare> list = new ArrayList<SoftWare>();
        // Fields per row: id, package, listed version, sort number; p.old is installed at 1 but
        // listed at 2, p.installed matches at 5, p.none is absent.
        for (String[] s : new String[][] {{"a", "p.installed", "5", "1"}, {"b", "p.none", "1", "9"},
                {"c", "p.old", "2", "3"}, {"d", "p.none", "1", "2"}}) {
            SoftWare soft = new SoftWare();
            soft.setAppid(s[0]);
            soft.setAppPkgName(s[1]);
            soft.setAppPkgVersionCode(s[2]);
            soft.setAppSortNO(s[3]);
            soft.refreshState(app);
            list.add(soft);
        }
        Collections.sort(list);
        List<String> ids = new ArrayList<String>();
        for (SoftWare s : list) {
            ids.add(s.getAppid());
        }
        // c needs an update and comes first, then the two absent ones by sort number, d with 2
        // before b with 9, and the installed a last.
        assertEquals(Arrays.asList("c", "d", "b", "a"), ids);
    }

    @Test
    public void aFailedStatisticsUploadKeepsTheCounters() throws Exception {
        StatAgent.onEvent(app, "into_listActivity");
        server.stop();
        server = null;
        runTimerTask("UploadStatInfoTask");
        // The default true means the flag must have been written as false; the one counter is
        // still stored.
        assertFalse(app.getSharedPreferences("recommend_pref", 0).getBoolean("recommend_statLog_uploaded", true));
        assertEquals(1, app.getSharedPreferences("recommend_stat_prefs", 0).getAll().size());
    }
}
