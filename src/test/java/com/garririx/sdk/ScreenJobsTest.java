/*
 * Drives MQActivity and MQHelper from the engine side and checks what appears on screen: dialogs,
 * toasts, the web view, started activities and services, the clipboard and the permission prompts.
 * Each test calls an entry point and runs the main looper with idle() or idleFor() so posted UI
 * work happens. It then finds the result through Robolectric shadows or by walking the window's
 * view tree with find. beforeLaunch picks the launch config from the test's method name.
 * forgetTheStart clears what launch started, so each test sees only what it caused.
 */
package com.garririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garririx.permission.OnPermissionCallback;
import com.garririx.permission.PermissionHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

/** JOBS 9-13, 15, 16, 23, 26: what MQActivity and MQHelper show on the game screen. */
public class ScreenJobsTest extends AppTest {

    @Rule
    public TestName test = new TestName();

    /**
     * Writes the launch config from the test's method name: tests named showError… get ShowError
     * on and statusInfo… get StatusInfo on, while all others launch without either, which
     * errorsAreDroppedWithoutShowError relies on.
     */
    @Override
    void beforeLaunch() throws Exception {
        if (test.getMethodName().startsWith("showError")) {
            mqcfg("{\"ShowError\":\"1\"}");
        } else if (test.getMethodName().startsWith("statusInfo")) {
            mqcfg("{\"StatusInfo\":\"1\"}");
        }
    }

    /** Forgets the permission prompt and crash service of the start. */
    @Before
    public void forgetTheStart() {
        // The permission request made at start is not cleared, so permission tests can still read
        // it with getLastRequestedPermission.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clearStartedServices();
    }

    /** The first view in the window that passes the check, or null. */
    private View find(Predicate<View> check) {
        return find(activity.getWindow().getDecorView(), check);
    }

    /**
     * Depth-first search in child order that checks a view before its children and stops at the
     * first match.
     */
    private static View find(View view, Predicate<View> check) {
        View found = check.test(view) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), check);
        }
        return found;
    }

    private TextView label(String text) {
        // Matches on a text prefix, so labels whose text continues past the known part are still
        // found.
        return (TextView) find(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    private WebView webView() {
        return (WebView) find(v -> v instanceof WebView);
    }

    /**
     * Clicks a button of the newest alert dialog, runs the looper so the click's work happens, and
     * returns that dialog for later checks.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    private void armReset() {
        // Long-pressing the label whose text starts with blank spaces arms the factory reset.
        label("       ").performLongClick();
    }

    private void volumeDown() {
        // Calls the activity's key handler directly with a volume-down press.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void exitAsksAndItsOkFinishes() {
        IBase.getInstance().getMQUtils().destroy(false);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asks to confirm leaving the game, with buttons 退出 (exit) and 取消 (cancel).
        assertEquals("确定退出游戏？", shadowOf(dialog).getTitle().toString());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Confirming finishes the activity and tells the engine.
        assertEquals("called", engine("NativeDestroy"));
    }

    @Test
    public void webViewShowsTheHtmlWhereAskedAndCloses() {
        MQHelper.JniOpenWebView(10, 20, 300, 200, "<b>news</b>");
        idle();
        WebView web = webView();
        // The position and size are set on the WebView's parent, as left and top margins plus
        // width and height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) web.getParent()).getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 200),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        // The HTML is loaded as data, not as a URL.
        assertEquals("<b>news</b>", shadowOf(web).getLastLoadData().data);
        MQHelper.JniCloseWebView(0);
        idle();
        // Closing removes the WebView from the window.
        assertNull(webView());
    }

    @Test
    public void openUrlStartsAView() {
        MQHelper.JniOpenUrl("https://example.com/notice");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/notice", view.getDataString());
    }

    @Test
    public void copiedWordsAreOnTheClipboard() {
        MQHelper.JniCopyWords("礼包 B2");
        idle();
        assertEquals("礼包 B2", activity.getSystemService(ClipboardManager.class).getText().toString());
    }

    @Test
    public void showErrorDialogIsIgnoredAway() {
        MQHelper.JniSendError("nil value");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Shown only because ShowError is on: titled 内部错误 (internal error), with the error text
        // and a 忽略 (ignore) button that just dismisses it.
        assertEquals("内部错误", shadowOf(dialog).getTitle().toString());
        assertEquals("nil value", shadowOf(dialog).getMessage().toString());
        assertEquals("忽略", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void factoryResetClearsTheWritableFolderAndReboots() throws Exception {
        // A file under the writable folder that the reset must delete.
        File update = new File(MQUtils.getWritablePath(activity), "Download/2.0.2.9.so");
        write(update, "lib");
        armReset();
        // The press must come within 2 s of arming the reset.
        volumeDown();
        idle();
        // A 警告 (warning) dialog asks first.
        assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative button is the one that performs the reset.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(update.exists());
        Intent reboot = shadowOf(activity).getNextStartedService();
        assertEquals(MQRebootService.class.getName(), reboot.getComponent().getClassName());
        // The reboot service is given this app's package to relaunch.
        assertEquals(activity.getPackageName(), reboot.getStringExtra("name"));
    }

    @Test
    public void statusInfoShowsTheBatteryBeforeTheMemory() {
        // Level 50 of scale 100 gives 50%.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Runs 5 s of posted work so the status label is written.
        idleFor(5000);
        // The label reads 电量 (battery) first, then 总内存 (total memory).
        assertNotNull(label("电量: 50% 总内存: "));
    }

    @Test
    public void permissionsAreAskedAtStartAndAllGrantedEndsIt() {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the one answer() replays.
        assertEquals(1, asked.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)),
                new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        answer(asked, PackageManager.PERMISSION_GRANTED);
        // No second request is made once everything is granted.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** Records what PermissionHelper reports to its activity. */
    public static class PermissionRecorder extends Activity implements OnPermissionCallback {
        /**
         * One string per callback, in call order.
         */
        final List<String> calls = new ArrayList<String>();
        public void onPermissionGranted(String[] names) { calls.add("granted " + Arrays.toString(names)); }
        public void onPermissionDeclined(String[] names) { calls.add("declined " + Arrays.toString(names)); }
        public void onPermissionPreGranted(String name) { calls.add("pre-granted " + name); }
        public void onPermissionNeedExplanation(String name) { calls.add("explain " + name); }
        public void onPermissionReallyDeclined(String name) { calls.add("never " + name); }
        public void onNoPermissionNeeded() { calls.add("none needed"); }
    }

    @Test
    public void anArrayReportsOnlyWhatIsGrantedAndAsksForTheOverlayOnItsScreen() {
        PermissionRecorder recorder = Robolectric.buildActivity(PermissionRecorder.class).setup().get();
        // Only CAMERA is granted; READ_CALENDAR is not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionHelper.create(recorder).withPermissions(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA });
        // Only the granted camera permission is reported, with no other callback.
        assertEquals(Arrays.asList("granted [android.permission.CAMERA]"), recorder.calls);

        PackageInfo info = shadowOf(recorder.getPackageManager()).getInternalMutablePackageInfo(recorder.getPackageName());
        List<String> declared = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
        // Adds the overlay permission to the package's declared list before asking for it.
        declared.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        info.requestedPermissions = declared.toArray(new String[declared.size()]);
        PermissionHelper.create(recorder).withPermissions(new String[] { Manifest.permission.SYSTEM_ALERT_WINDOW });
        // The overlay is not asked for through the runtime prompt but through its settings screen,
        // with request code 2.
        assertNull(shadowOf(recorder).getLastRequestedPermission());
        ShadowActivity.IntentForResult overlay = shadowOf(recorder).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(2, overlay.requestCode);
    }

    @Test
    public void loadingDialogShowsAndEndsOnce() {
        MQUtils utils = IBase.getInstance().getMQUtils();
        utils.loadBegin("请稍后...");
        idle();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("请稍后...", shadowOf(loading).getMessage().toString());
        // true means a shown dialog was dismissed.
        assertTrue(utils.loadEnd());
        idle();
        assertFalse(loading.isShowing());
        // A second end with nothing showing returns false.
        assertFalse(utils.loadEnd());
    }

    private void answer(PermissionsRequest asked, int result) {
        // Gives every requested permission the same result and replays it under request code 1,
        // the code of the request made at start.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, results);
        idle();
    }

    // The rules and error paths the jobs rest on.

    @Test
    public void exitAsksOnceUntilCancelled() {
        MQUtils utils = IBase.getInstance().getMQUtils();
        // Two calls before the looper runs still show a single dialog.
        utils.destroy(false);
        utils.destroy(false);
        idle();
        // Cancelling dismisses the dialog and allows a new one.
        AlertDialog first = click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(first.isShowing());
        utils.destroy(false);
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog object is shown for the third call.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitWithoutExitLangOnlyToasts() {
        Bundle meta = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        String exitLang = meta.getString("ExitLang");
        // Removes ExitLang from the app's meta-data for this call only; the finally block puts it
        // back even if destroy throws.
        meta.remove("ExitLang");
        try {
            IBase.getInstance().getMQUtils().destroy(false);
            idle();
        } finally {
            meta.putString("ExitLang", exitLang);
        }
        // Without ExitLang a 未配置 (not configured) toast names the key, and no dialog, finish or
        // engine call follows.
        assertEquals("未配置: ExitLang", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
        assertEquals("", engine("NativeDestroy"));
    }

    @Test
    public void aSecondWebViewWhileOneIsShownIsDropped() {
        MQHelper.JniOpenWebView(0, 0, 100, 100, "first");
        // Sent before the looper runs, right after the first; only the first is kept.
        MQHelper.JniOpenWebView(50, 50, 100, 100, "second");
        idle();
        WebView web = webView();
        assertEquals("first", shadowOf(web).getLastLoadData().data);
        // No other WebView exists anywhere in the window.
        assertNull(find(v -> v instanceof WebView && v != web));
    }

    @Test
    public void backKeyInTheWebViewClosesIt() {
        MQHelper.JniOpenWebView(0, 0, 100, 100, "page");
        idle();
        WebView web = webView();
        // Robolectric's WebView.dispatchKeyEvent never reaches this listener, as View's would.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // Back is consumed and the WebView removed.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(webView());
    }

    @Test
    public void aNullUrlToastsInsteadOfStarting() {
        MQHelper.JniOpenUrl(null);
        idle();
        // A null URL shows a toast (url address error) and starts nothing.
        assertEquals("url 地址错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void errorsAreDroppedWithoutShowError() {
        MQHelper.JniSendError("nil value");
        idle();
        // No ShowError in this test's config, so the error shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void volumeDownResetsOnlyWithin2sOfTheLongPress() {
        // Without a long press first, volume-down does nothing.
        volumeDown();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        armReset();
        activity.mBegTime -= 2100; // the app reads the wall clock, which the looper does not move
        // 2100 ms since arming is past the 2000 ms window, so no dialog.
        volumeDown();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPermissionDeclinedWithARationaleIsAskedAgain() {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        for (String permission : asked.requestedPermissions) {
            // Marks every permission as needing a rationale.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answer(asked, PackageManager.PERMISSION_DENIED);
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A new request for the same permissions is made.
        assertNotSame(asked, again);
        assertEquals(Arrays.asList(asked.requestedPermissions), Arrays.asList(again.requestedPermissions));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPermissionDeclinedForGoodOpensTheSettingsAndFinishes() {
        // With no rationale flag set, a denial counts as final.
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The toast asks the user to enable storage permission in settings.
        assertEquals("请在设置中开启存储权限", ShadowToast.getTextOfLatestToast());
        // The activity finishes after sending the user to settings.
        assertTrue(activity.isFinishing());
    }
}
