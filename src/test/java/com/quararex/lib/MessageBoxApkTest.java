/*
 * Exercises MessageBox and ApkHelper on a Robolectric activity. The first test shows a confirm
 * dialog and then a tip dialog. It clicks one button in each and checks texts, button visibility
 * and the order in which the listeners fired. It then checks a toast's text. The second test
 * builds a one-entry zip as an apk beside a plain text file and checks the validity test and
 * version-code lookups. It then edits the package manager's record for this app so that activity,
 * permission and meta-data lookups have data, and finally checks the install intent.
 */
package com.quararex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quararex.lib.ui.MessageBox;
import com.quararex.lib.util.ApkHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MessageBox dialogs and toasts, ApkHelper on this app and on an apk made here. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxApkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each test instance builds its own activity and runs it through its setup lifecycle, so
     * dialogs and started intents do not leak between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void confirmAndTipDialogsShowTheirButtonsAndToastsShowText() {
        StringBuilder clicks = new StringBuilder();
        DialogInterface.OnClickListener ok = (d, which) -> clicks.append("ok ");
        MessageBox box = new MessageBox(activity);

        // The dialog's texts are compared literally below, including the button labels, which
        // MessageBox supplies itself.
        box.showConfirmDialog("删除", "确定删除这条记录吗？", ok, (d, which) -> clicks.append("cancel "));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("确定删除这条记录吗？", shadowOf(confirm).getMessage().toString());
        assertEquals("确定", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs posted work so the click's listener and the dismissal have taken effect before the
        // assertions.
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());

        // The cancel listener of the confirm dialog is not carried over to a tip.
        box.showTipDialog("提示", "已保存", ok);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(tip).getTitle().toString());
        assertEquals(View.VISIBLE, tip.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // The tip keeps a negative button object but hides it, so only the positive button can be
        // clicked.
        assertEquals(View.GONE, tip.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Worked: the confirm's negative click appended "cancel " and the tip's positive click
        // appended "ok ". Any extra listener call, such as the cancel listener firing again, would
        // lengthen this string.
        assertEquals("cancel ok ", clicks.toString());

        MessageBox.showToast(activity, "下载失败，请稍后重试");
        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkHelperReadsThePackageAndHandsTheApkToTheInstaller() throws Exception {
        File apk = tmp.newFile("made.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // A zip with a manifest entry is accepted and a file that is not a zip is refused; the
            // entry's few bytes are not read further by the assertions here.
            zip.write(new byte[] {3, 0, 8, 0});
        }
        File text = tmp.newFile("broken.apk");
        Files.write(text.toPath(), "not a zip".getBytes());
        assertTrue(ApkHelper.isValidApk(apk.getPath()));
        assertFalse(ApkHelper.isValidApk(text.getPath()));

        String pkg = activity.getPackageName();
        // Robolectric reports version code 1 for the app under test. An unknown package yields 0
        // rather than an exception.
        assertEquals(1, ApkHelper.getAppVersionCode(activity, pkg));
        assertEquals(0, ApkHelper.getAppVersionCode(activity, "no.such.app"));

        // The record returned is the one the package manager serves, so the changes made here are
        // what the following ApkHelper calls see.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg);
        ActivityInfo list = new ActivityInfo();
        list.name = "com.quararex.recommend.ui.AppListActivity";
        list.packageName = pkg;
        list.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {list};
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("RECOMMEND_APPID", "1234");
        info.applicationInfo.metaData.putString("RECOMMEND_CHANNEL", " ");

        // These names differ from the registered ones only in letter case and still match, so
        // activity and permission lookups ignore case.
        assertTrue(ApkHelper.existActivity(activity, "com.quararex.recommend.ui.applistactivity"));
        assertFalse(ApkHelper.existActivity(activity, "com.quararex.recommend.ui.DownloadActivity"));
        assertTrue(ApkHelper.existPermission(activity, "ANDROID.PERMISSION.INTERNET"));
        assertFalse(ApkHelper.existPermission(activity, "android.permission.CAMERA"));
        assertEquals("1234", ApkHelper.getMetaData(activity, "RECOMMEND_APPID"));
        // A value of one space is reported as absent. A key never set makes getMetaData return
        // null.
        assertFalse("blank counts as absent", ApkHelper.existMetaData(activity, "RECOMMEND_CHANNEL"));
        assertNull(ApkHelper.getMetaData(activity, "MISSING"));

        ApkHelper.installApk(activity, apk.getPath());
        // Robolectric records the started intent instead of launching it. The intent carries a
        // file URI for the apk and the package-archive MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
