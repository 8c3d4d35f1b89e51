/*
 * Exercises the public software list, the software detail screen, the download button and the
 * reaction to a package install, against the catalogue served by StandInServer. setUp clears the
 * cached category lists, refreshes AppUtil, marks storage as mounted and removes any calc.apk, so
 * each test loads the catalogue anew and starts with no file on the card. Every activity built
 * goes into opened, and tearDown destroys each one. openList and openDetail return only once their
 * views are filled, by running the main looper until the list has three rows, or until the gallery
 * has an adapter and the icon a drawable.
 */
package com.quararex.inote.lenovo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.StandIn;
import com.quararex.lib.LocalHttpServer;
import com.quararex.sdw.woa.recommend.net.Downloader;
import com.quararex.sdw.woa.recommend.util.AppUtil;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.stub.StandInServer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The software list, the detail, downloads and package changes, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoftwareScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are collected here so tearDown can destroy every activity a test opened,
     * including ones built with no helper.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Clearing the cached lists keeps entries loaded by an earlier test from filling the list
        // without a request.
        Constants.listCategorys.clear();
        AppUtil.refresh(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Constants.SD_FILE_PATH).mkdirs();
        // calc.apk is deleted before and after each test, because a file left on the card makes
        // the download button install at once instead of downloading.
        new File(Constants.SD_FILE_PATH, "calc.apk").delete();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.destroy();
        }
        StandIn.stop(server);
        new File(Constants.SD_FILE_PATH, "calc.apk").delete();
    }

    private PublicSoftWareListActivity openList() throws Exception {
        ActivityController<PublicSoftWareListActivity> c = Robolectric.buildActivity(PublicSoftWareListActivity.class,
                new Intent().putExtra("appID", "rmd_inote")).setup();
        opened.add(c);
        final ListView lv = c.get().findViewById(R.id.softlist);
        // The catalogue holds three entries for "rmd_inote", so three child rows means the adapter
        // has been filled and laid out.
        StandIn.waitFor("rows", () -> lv.getChildCount() == 3);
        return c.get();
    }

    private SoftWareDetailActivity openDetail(String appid) throws Exception {
        ActivityController<SoftWareDetailActivity> c = Robolectric.buildActivity(SoftWareDetailActivity.class,
                new Intent().putExtra("appid", appid).putExtra("tag", "rmd_inote").putExtra("title", "…")).setup();
        opened.add(c);
        final Gallery gallery = c.get().findViewById(R.id.gallery);
        final ImageView icon = c.get().findViewById(R.id.appIconImageView);
        // The detail is treated as loaded only when both the screenshot gallery's adapter and the
        // app icon are in place.
        StandIn.waitFor("detail", () -> gallery.getAdapter() != null && icon.getDrawable() != null);
        return c.get();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listLoadsFromServerAndTapOpensDetail() throws Exception {
        PublicSoftWareListActivity list = openList();
        System.out.println("software list: " + StandIn.picture(list, "softlist"));
        ListView lv = list.findViewById(R.id.softlist);
        assertEquals("晴雨天气", text(lv.getChildAt(0), R.id.softitem));
        // Row 0's button reads "下载" because no package for it is installed.
        assertEquals("下载", text(lv.getChildAt(0), R.id.downloadbutton));
        final ImageView icon = lv.getChildAt(0).findViewById(R.id.softicon);
        // The default icon's ConstantState is compared by identity: the row's drawable shares it
        // until the fetched icon replaces it.
        final Drawable.ConstantState dflt = app.getDrawable(R.drawable.defalut_icon).getConstantState();
        StandIn.waitFor("icon", () -> icon.getDrawable().getConstantState() != dflt);
        // Position 1 is the calculator row, whose appid 2002 is passed on to the detail screen.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SoftWareDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2002", next.getStringExtra("appid"));
    }

    @Test
    public void listWithoutServerToastsTheFailure() throws Exception {
        // With the server stopped and the field null, the proxy points at a closed port and the
        // list's fetch fails; tearDown's stop skips the null server.
        server.stop();
        server = null;
        // This list is built with no appID extra; only the failure toast is checked.
        opened.add(Robolectric.buildActivity(PublicSoftWareListActivity.class).setup());
        StandIn.waitFor("toast", () -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailShowsFieldsIconAndTurnedScreenshots() throws Exception {
        SoftWareDetailActivity detail = openDetail("2001");
        System.out.println("software detail: " + StandIn.picture(detail, "softdetail"));
        assertEquals("晴雨天气", ((TextView) detail.findViewById(R.id.appNameTextView)).getText().toString());
        assertEquals("下载次数：1520", ((TextView) detail.findViewById(R.id.appDownNumTextView)).getText().toString());
        assertEquals("下载", ((Button) detail.findViewById(R.id.downloadButton)).getText().toString());
        Gallery gallery = detail.findViewById(R.id.gallery);
        assertEquals(3, gallery.getAdapter().getCount());
        // getView(0, null, gallery) builds the first screenshot view straight from the adapter,
        // with no layout pass needed.
        ImageView shot = (ImageView) gallery.getAdapter().getView(0, null, gallery);
        // The stand-in's screenshots are portrait (32x48); appImgType 1 turns them to landscape.
        assertTrue(shot.getDrawable().getIntrinsicWidth() > shot.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void downloadButtonSavesTheApkAndAsksToInstall() throws Exception {
        ListView lv = openList().findViewById(R.id.softlist);
        // Row 1 holds the calculator, whose file is calc.apk.
        lv.getChildAt(1).findViewById(R.id.downloadbutton).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "正在下载" notification is already there when the click returns, before the download
        // completes.
        assertEquals("正在下载", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
        // The install intent goes through the application context, so the app's queue of started
        // activities is watched.
        StandIn.waitFor("install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file:///sdcard/sdwoa/calc.apk"), install.getData());
        // More than 20000 bytes shows the body was written to the card, not just an empty file.
        assertTrue(new File(Constants.SD_FILE_PATH, "calc.apk").length() > 20000);
        // The empty set shows the name was removed when the download ended, so a later click is
        // not refused as still downloading.
        assertTrue(Downloader.downloading.isEmpty());
        // Once the apk is on the card, the button installs it at once.
        int requests = server.requests().size();
        lv.getChildAt(1).findViewById(R.id.downloadbutton).performClick();
        assertEquals(Uri.parse("file:///sdcard/sdwoa/calc.apk"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void downloadWithoutContentLengthAsksToInstall() throws Exception {
        ListView lv = openList().findViewById(R.id.softlist);
        // The server answers with a length of 0 and a 30000-byte body, so no Content-Length
        // reaches the downloader; the whole stream is still saved and install is offered.
        try (LocalHttpServer chunked = new LocalHttpServer((ex, req) -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(new byte[30000]);
            }
        })) {
            lv.getChildAt(1).findViewById(R.id.downloadbutton).performClick();
            StandIn.waitFor("install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        }
        assertEquals(Uri.parse("file:///sdcard/sdwoa/calc.apk"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(30000, new File(Constants.SD_FILE_PATH, "calc.apk").length());
    }

    @Test
    public void downloadToastsNoCardAlreadyDownloadingAndNoNetwork() throws Exception {
        // The same button is clicked three times, each with one refusal condition in place.
        Button button = openList().<ListView>findViewById(R.id.softlist).getChildAt(1).findViewById(R.id.downloadbutton);
        // The first click is refused with the card removed. The second has the card mounted again
        // but calc.apk already marked as downloading. The third has the set cleared but no active
        // network.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        button.performClick();
        assertEquals("没有存储卡或存储卡被保护", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Downloader.downloading.add("calc.apk");
        button.performClick();
        assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
        Downloader.downloading.clear();
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        button.performClick();
        assertEquals("没有可用的网络", ShadowToast.getTextOfLatestToast());
        // No install was started, so none of the three refused clicks went on to a download.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void installRefreshesTheOpenListAndDetail() throws Exception {
        // The list and the detail for 2002 are both open before the install, so both screens must
        // pick up the change.
        final ListView lv = openList().findViewById(R.id.softlist);
        final SoftWareDetailActivity detail = openDetail("2002");
        installCalc(lv);
        // After the install, the calculator is the last of the three rows, at index 2.
        assertEquals("随手计算器", text(lv.getChildAt(2), R.id.softitem));
        assertEquals("已安装", ((Button) detail.findViewById(R.id.downloadButton)).getText().toString());
    }

    @Test
    public void installBeforeTheDetailLoadsRefreshesOnlyTheList() throws Exception {
        // Appid 9999 is not in the catalogue, so the detail never loads and its content stays
        // GONE; the install must not change that.
        final ListView lv = openList().findViewById(R.id.softlist);
        ActivityController<SoftWareDetailActivity> c = Robolectric.buildActivity(SoftWareDetailActivity.class,
                new Intent().putExtra("appid", "9999").putExtra("tag", "rmd_inote").putExtra("title", "…")).setup();
        opened.add(c);
        installCalc(lv);
        assertEquals(View.GONE, c.get().findViewById(R.id.content).getVisibility());
    }

    /** Installs the catalogue's calculator, tells the app, and waits for the list to show it installed. */
    private void installCalc(final ListView lv) throws Exception {
        // Registers com.example.calc with version code 7 in the shadow package manager, so the app
        // sees it as installed.
        StandIn.installPackage(app, "com.example.calc", 7);
        // The package: URI has the same form as a real PACKAGE_ADDED broadcast, giving the package
        // name to any receiver listening for it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.calc")));
        // Installed apps sort last.
        StandIn.waitFor("refreshed list", () -> "已安装".equals(text(lv.getChildAt(2), R.id.downloadbutton)));
    }
}
