/*
 * Tests AppListActivity under Robolectric, opened the way a caller would through
 * RecommendAPI.openRecommendActivity. It covers the list loaded from the server and then from the
 * database after a restart, the error shown in place of the loading text, a download from a row
 * with its install intent, record, notification and failure, the refresh after a package-added
 * broadcast, and result maps without an error code. Rows are built straight from the adapter, so
 * checks do not depend on layout.
 */
package com.quararex.recommend.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.lib.http.HttpUtil;
import com.quararex.recommend.StandInTest;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest extends StandInTest {

    /**
     * The started intent is replayed into buildActivity, so the activity receives exactly the
     * extras openRecommendActivity set.
     */
    private AppListActivity open() {
        assertTrue(RecommendAPI.openRecommendActivity(host));
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(AppListActivity.class, started).setup().get();
    }

    private static ListView list(AppListActivity a) {
        return (ListView) a.findViewById(R.id.app_list);
    }

    /**
     * A fresh view is built for the position with no recycled view, so the row reflects the
     * adapter's current data.
     */
    private static View row(AppListActivity a, int position) {
        ListView list = list(a);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listComesFromTheServerThenFromTheDatabase() throws Exception {
        assertTrue(init());
        final AppListActivity a = open();
        waitFor(() -> list(a).getVisibility() == View.VISIBLE);
        assertEquals(3, list(a).getAdapter().getCount());
        View first = row(a, 0);
        assertEquals("晴雨天气", text(first, R.id.app_name));
        assertEquals("七日天气预报，出门前看一眼。", text(first, R.id.app_desc));
        assertEquals("Example Studio", text(first, R.id.app_author));
        assertEquals("下载", text(first, R.id.app_download));
        assertEquals(View.GONE, first.findViewById(R.id.app_new).getVisibility());
        // The loaded list is also written to the database, which the restart below reads back.
        assertEquals(3, DataCenter.getInstance().getDB().getAppInfoList().getSize());

        // A new start of the program: the list comes from the database, not the server.
        a.finish();
        restart();
        AppListActivity again = open();
        assertEquals(View.VISIBLE, list(again).getVisibility());
        assertEquals("随手计算器", text(row(again, 1), R.id.app_name));
        // Advancing the main looper 500 ms and draining tasks gives any delayed refresh a chance
        // to run; the list request count must still be one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drainTasks();
        assertEquals(1, requests("/api/toplistupdatelist").size());
    }

    @Test
    public void failedListShowsTheErrorInPlaceOfLoading() throws Exception {
        // The server is stopped before init, so the list request fails and the loading view shows
        // the error text for 105 while the list stays hidden.
        server.stop();
        assertTrue(init());
        final AppListActivity a = open();
        final TextView loading = (TextView) a.findViewById(R.id.loadingTextView);
        waitFor(() -> !loading.getText().toString().equals(a.getString(R.string.rc_loading)));
        assertEquals(HttpUtil.getErrorDesc(105), loading.getText().toString());
        assertEquals(View.GONE, list(a).getVisibility());
    }

    @Test
    public void downloadFromTheListInstallsThenUsesTheFileOnTheCard() throws Exception {
        initWithList();
        AppListActivity a = open();
        final Button download = (Button) row(a, 1).findViewById(R.id.app_download);
        download.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent is a view action on the apk with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.isFile());
        DownloadInfo record = DataCenter.getInstance().listDownload.getDownloadInfo("2002");
        assertEquals(2, record.nStatus);
        // The record holds the file's path and size, and exactly one download row is stored in the
        // database.
        assertEquals(apk.getPath(), record.strLocalPath);
        assertEquals(apk.length(), record.nFileSize);
        assertEquals(1, DataCenter.getInstance().getDB().getAllDownloadList().getSize());
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification is posted under the record's cookie as its id.
        Notification done = shadowOf(nm).getNotification(record.nCookie);
        assertEquals("下载完成，点击安装", shadowOf(done).getContentText().toString());

        // The apk is on the card already: it installs at once.
        download.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(apk), shadowOf(a).getNextStartedActivity().getData());
        // The second install reuses the file, so its length still matches the recorded size.
        assertEquals(record.nFileSize, apk.length());

        // No server: a toast, and the record is marked failed.
        server.stop();
        download.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("随手计算器下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // The same record object turns to status 3 once the download fails.
        assertEquals(3, record.nStatus);
    }

    @Test
    public void installedPackageRefreshesListDetailStatisticsAndNotification() throws Exception {
        assertTrue(init());
        AppListActivity a = open();
        waitFor(() -> list(a).getVisibility() == View.VISIBLE);
        row(a, 1).findViewById(R.id.app_download).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The cookie is read now, while the completion notification still exists, so its removal
        // can be checked after installation.
        int cookie = DataCenter.getInstance().listDownload.getDownloadInfo("2002").nCookie;
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(cookie));
        // A detail screen for the same app is open too, to show it also refreshes on the
        // broadcast.
        Intent detail = new Intent(a, AppDetailActivity.class).putExtra("appid", "2002").putExtra("appname", "x");
        AppDetailActivity d = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();

        installPackage("com.example.calc", 7);
        // The package: URI names the installed app; idling the main looper delivers the broadcast
        // before the checks.
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.calc")));
        shadowOf(a.getMainLooper()).idle();

        // Installed apps sort last.
        View last = row(a, 2);
        assertEquals("随手计算器", text(last, R.id.app_name));
        assertEquals("已安装", text(last, R.id.app_download));
        assertEquals("已安装", ((Button) d.findViewById(R.id.downloadButton)).getText().toString());
        assertNotNull(findStat(a, "install_success-2002"));
        // The refresh is no second load of the list.
        assertEquals(1, a.getSharedPreferences("recommend_stat_prefs", 0).getInt(findStat(a, "open_listSuccess"), 0));
        assertNull(shadowOf(nm).getNotification(cookie));
    }

    @Test
    public void resultsWithoutAnErrorCodeAreFailures() throws Exception {
        initWithList();
        AppListActivity a = open();
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("tasktype", 104);
        result.put("appkey", "2002");
        // A result of type 104 without an error code toasts a failure naming the app; type 102
        // without one shows the error text for 200 in the loading view.
        a.doCallBack(result);
        assertEquals("随手计算器下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        result.put("tasktype", 102);
        a.doCallBack(result);
        assertEquals(HttpUtil.getErrorDesc(200), ((TextView) a.findViewById(R.id.loadingTextView)).getText().toString());
    }

    /**
     * Returns the first key ending in the bar and suffix, in the map's unspecified iteration
     * order, or null when none matches.
     */
    private static String findStat(Context ctx, String suffix) {
        for (String key : ctx.getSharedPreferences("recommend_stat_prefs", 0).getAll().keySet()) {
            if (key.endsWith("|" + suffix)) {
                return key;
            }
        }
        return null;
    }
}
