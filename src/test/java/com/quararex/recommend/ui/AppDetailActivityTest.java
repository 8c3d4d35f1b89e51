/*
 * Drives AppDetailActivity under Robolectric: it is opened with app id and name extras, its fields
 * are checked against the app record, the download button is clicked and the install intent and
 * apk request are inspected, and a hand-built result is passed to doCallBack.
 */
package com.quararex.recommend.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.recommend.StandInTest;
import com.quararex.recommend.db.DataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest extends StandInTest {

    /**
     * setup takes the activity through create, start and resume, so the views are filled before
     * any findViewById.
     */
    private AppDetailActivity open(String appId, String name) {
        Intent intent = new Intent(host, AppDetailActivity.class);
        intent.putExtra("appid", appId);
        intent.putExtra("appname", name);
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
    }

    private static String text(AppDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheAppAndDownloadsIt() throws Exception {
        initWithList();
        // Not in memory: the detail reads the app from the database.
        DataCenter.getInstance().listAppInfo.deleteAppInfoById("2001");
        // Version 1 is installed so the button shows the update label instead of the plain
        // download label.
        installPackage("com.example.weather", 1);
        final AppDetailActivity a = open("2001", "晴雨天气");

        assertEquals("晴雨天气", text(a, R.id.titleNameView));
        assertEquals("晴雨天气", text(a, R.id.appNameTextView));
        assertEquals("Example Studio", text(a, R.id.appauthorTextView));
        assertEquals("下载数量:1520", text(a, R.id.appDownNumTextView));
        assertEquals("1.3.0", text(a, R.id.appVersionTextView));
        assertEquals("1.2M", text(a, R.id.appSizeTextView));
        assertEquals(3, ((Gallery) a.findViewById(R.id.gallery)).getAdapter().getCount());
        // An older version is on the phone.
        Button button = (Button) a.findViewById(R.id.downloadButton);
        assertEquals("更新", button.getText().toString());

        button.performClick();
        // The click downloads in the background; the wait ends when the install activity is
        // started.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Uri apk = shadowOf(a).getNextStartedActivity().getData();
        assertTrue(apk.getPath().contains("weather.apk"));
        // The apk request carries a session parameter and status update, matching the older
        // installed version.
        assertTrue(requests("/apk/weather.apk").get(0).params.containsKey("session"));
        assertEquals("update", requests("/apk/weather.apk").get(0).params.get("status"));
    }

    @Test
    public void downloadResultWithoutAnErrorCodeIsAFailure() throws Exception {
        initWithList();
        AppDetailActivity a = open("2001", "晴雨天气");
        // The result has a task type of 104 and an app key but no error code; the toast names the
        // app from the loaded list.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("tasktype", 104);
        result.put("appkey", "2001");
        a.doCallBack(result);
        assertEquals("晴雨天气下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }
}
