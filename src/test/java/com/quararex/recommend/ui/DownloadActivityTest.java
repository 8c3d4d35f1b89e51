/*
 * Tests DownloadActivity under Robolectric: a download is added through MiscUtil, the screen is
 * opened and the test waits for its record. Taps on the first row pause, resume and install;
 * context-menu items are sent straight to onContextItemSelected; other tests check the
 * finished-time text, a failed result, the handler after destroy and a null list entry. manager
 * and list are set by startDownload, so each test calls it before tapping.
 */
package com.quararex.recommend.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.util.ApkHelper;
import com.quararex.recommend.StandInTest;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.util.MiscUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest extends StandInTest {
    private DownloadActivity manager;
    private ListView list;

    /**
     * Adds the download before opening the screen, then polls until the record for the id exists
     * and returns that live record, whose fields the tests keep watching.
     */
    private DownloadInfo startDownload(String appId) throws Exception {
        MiscUtil.addDownloadTask(app(appId), host.getApplicationContext(), null);
        manager = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        list = (ListView) manager.findViewById(R.id.download_list);
        waitFor(() -> DataCenter.getInstance().listDownload.getDownloadInfo(appId) != null);
        return DataCenter.getInstance().listDownload.getDownloadInfo(appId);
    }

    /**
     * Clicks position 0 with a freshly built row view and id 0.
     */
    private void tap() {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /**
     * The menu item reports a menu info for position 0, as if the context menu had been opened on
     * the first row.
     */
    private void menu(int itemId) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
        manager.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void pauseContinueAndInstall() throws Exception {
        initWithList();
        // The stand-in sends this app slowly, so it can be paused on the way.
        final DownloadInfo d = startDownload("2001");
        waitFor(() -> d.nFileDownloadedSize > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("晴雨天气", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_process_bar).getVisibility());

        tap();
        // The first tap moves the record to status 1 with a partial file strictly between empty
        // and full size.
        assertEquals(1, d.nStatus);
        File part = new File(d.strLocalPath);
        long paused = part.length();
        assertTrue(paused > 0 && paused < d.nFileSize);

        tap();
        // The second tap moves it back to status 0 and the download resumes.
        assertEquals(0, d.nStatus);
        // The finished download starts the installer itself; that intent is taken here.
        waitFor(() -> d.nStatus == 2 && TaskManager.getInstance().getTask(d.nCookie) == null
                && shadowOf(manager).getNextStartedActivity() != null);
        // After the wait the file has full size and is a valid apk, and two requests were made,
        // the first and the resumed one.
        assertEquals(d.nFileSize, part.length());
        assertTrue(ApkHelper.isValidApk(part.getPath()));
        assertEquals(2, requests("/apk/weather.apk").size());
        row = list.getAdapter().getView(0, null, list);
        // A finished row shows its time layout.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_time).getVisibility());

        tap();
        // Tapping the finished row starts the installer on the same file path.
        assertEquals(part.getPath(), shadowOf(manager).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void deleteThenInstallOfAMissingFileOffersANewDownload() throws Exception {
        initWithList();
        final DownloadInfo d = startDownload("2002");
        waitFor(() -> d.nStatus == 2 && TaskManager.getInstance().getTask(d.nCookie) == null);
        File apk = new File(d.strLocalPath);

        // Install of a file that is gone asks to download it again.
        apk.delete();
        // The install item is chosen after the file was deleted, so the dialog asks to download
        // again; its positive button starts a new download.
        menu(DownloadActivity.MENU_ID_INSTALL);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("文件已经不存在，是否要重新下载?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(manager).getNextStartedActivity() != null);

        // Deleting removes the file, the record from memory and database, and its notification,
        // and the empty-list layout appears.
        menu(DownloadActivity.MENU_ID_DELETE_DOWNLOAD);
        assertFalse(apk.exists());
        assertNull(DataCenter.getInstance().listDownload.getDownloadInfo("2002"));
        assertEquals(0, DataCenter.getInstance().getDB().getAllDownloadList().getSize());
        assertNull(shadowOf((NotificationManager) manager.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(d.nCookie));
        assertEquals(View.VISIBLE, manager.findViewById(R.id.layout_norecord).getVisibility());
    }

    @Test
    public void finishedRowShowsTheHourOnA24HourClock() throws Exception {
        initWithList();
        final DownloadInfo d = startDownload("2002");
        waitFor(() -> d.nStatus == 2 && TaskManager.getInstance().getTask(d.nCookie) == null);
        // GregorianCalendar months start at zero, so month 11 is shown as 12; the hour 19 stays 19
        // in the text and the minutes are dropped.
        d.nDownloadTime = new GregorianCalendar(2026, 11, 16, 19, 5).getTimeInMillis();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2026年12月16日 19点", ((TextView) row.findViewById(R.id.app_download_time)).getText().toString());
    }

    @Test
    public void downloadResultWithoutAnErrorCodeMarksTheRecordFailed() throws Exception {
        initWithList();
        final DownloadInfo d = startDownload("2002");
        waitFor(() -> d.nStatus == 2 && TaskManager.getInstance().getTask(d.nCookie) == null);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("tasktype", 104);
        result.put("appkey", "2002");
        // A download result without an error code turns even a finished record to status 3.
        manager.processDownloadApkFile(result);
        assertEquals(3, d.nStatus);
    }

    @Test
    public void closedScreenStopsItsRefresh() throws Exception {
        assertTrue(init());
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class).setup();
        screen.destroy();
        // After destroy no message 0 is left pending on the screen's handler.
        assertFalse(screen.get().uiHandler.hasMessages(0));
    }

    @Test
    public void aNullEntryInTheListDrawsARow() throws Exception {
        initWithList();
        startDownload("2002");
        // A null entry is appended to the live download list and the adapter told to change.
        DataCenter.getInstance().listDownload.getListArrayData().add(null);
        manager.onAdapterChange();
        shadowOf(manager.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at 480 by 800 makes the ListView create child views, and both
        // the real record and the null entry get one.
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
    }
}
