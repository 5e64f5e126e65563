/*
 * Exercises the app's screens under Robolectric: splash's saved-login check, the login page
 * bridge, the client screen, and the update check and download flow. Tests steer the app's HTTP
 * traffic through the http.proxyPort system property, which back() sets to 8888 after each test.
 * Background work is driven with Launch.waitFor. The helpers build a screen, act on it and return
 * it for the assertions.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import xfxcc.weit.R;

// The jobs against the API stand-in (stubs/): account demo/demo123, release versionCode 2; the app is 1.0(1).
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Context app = RuntimeEnvironment.getApplication();
    Modclass mod = new Modclass();
    String userinfo = app.getFilesDir() + "/userinfo.txt";
    HttpServer other;
    String path;

    @After
    public void back() {
        // Tests change the port to 1 or to a local server's port, so it is restored for the next
        // test; stop(0) closes the local server without delay.
        System.setProperty("http.proxyPort", "8888");
        if (other != null) {
            other.stop(0);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Gives null when the activity started nothing, so tests can assert that no screen
        // followed.
        return i == null ? null : i.getComponent().getClassName();
    }

    Activity splashWith(String saved) throws Exception {
        // null writes nothing, so splash sees whatever userinfo.txt already holds.
        if (saved != null) {
            mod.writeFile(app, "userinfo.txt", saved, "");
        }
        Activity a = Robolectric.buildActivity(splash.class).setup().get();
        // splash finishes after its check even when the request fails, so this wait covers its
        // background work in every case tested below.
        assertTrue(Launch.waitFor(a::isFinishing));
        return a;
    }

    @Test
    public void splashWithoutLoginOpensLoginPage() throws Exception {
        Intent i = shadowOf(splashWith(null)).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), i.getComponent().getClassName());
        // With no saved account, splash opens the login page at the api.php login URL with an
        // empty query tail.
        assertTrue(i.getStringExtra("url").endsWith("/app_api/api.php?act=login&"));
        assertEquals("登录", i.getStringExtra("name"));
    }

    @Test
    public void splashChecksSavedLogin() throws Exception {
        // A correct saved login leads to the client and the file is rewritten with the account
        // lines from the reply. A wrong password goes to the login page. Port 1 makes the request
        // fail, so nothing opens and only the error toast shows.
        assertEquals(OpenVPNClient.class.getName(), next(splashWith("demo\ndemo123")));
        assertEquals("demo\ndemo123\n套餐: 月卡\n到期: 2027-12-31\n剩余流量: 10GB", mod.readFile(userinfo));
        assertEquals(Main2Activity.class.getName(), next(splashWith("demo\nwrong")));
        System.setProperty("http.proxyPort", "1");
        assertNull(next(splashWith("demo\ndemo123")));
        assertEquals("服务器响应错误请稍微再试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginPageSavesAccountAndRestartsSplash() throws Exception {
        Intent intent = new Intent(app, Main2Activity.class).putExtra("url", "http://h/a").putExtra("name", "登录");
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
        assertEquals("登录", a.getTitle());
        // The WebView is the content frame's only child because onCreate passes it straight to
        // setContentView.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://h/a", shadowOf(web).getLastLoadedUrl());
        ((Main2Activity.LoginBridge) shadowOf(web).getJavascriptInterface("app")).login("demo", "demo123");
        assertEquals("demo\ndemo123", mod.readFile(userinfo));
        assertEquals(splash.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void clientShowsAccountAndMovingWave() throws Exception {
        // Five lines, so the test can check that only index 1, the password, is dropped and the
        // rest keep their order.
        mod.writeFile(app, "userinfo.txt", "demo\ndemo123\nA\nB\nC", "");
        OpenVPNClient a = Robolectric.buildActivity(OpenVPNClient.class).setup().get();
        assertEquals("demo\nA\nB\nC", text(a, R.id.account));
        shui wave = a.findViewById(R.id.wave);
        // offset changes only through the handler, so this proves the ticking thread runs and its
        // messages are handled while the looper is idled.
        assertTrue(Launch.waitFor(() -> wave.offset != 0));
        a.findViewById(R.id.open_update).performClick();
        assertEquals(update.class.getName(), next(a));
    }

    update checked() throws Exception {
        update a = Robolectric.buildActivity(update.class).setup().get();
        // Cleared after setup so the wait below sees only the toast that the check itself
        // produces.
        ShadowToast.reset();
        a.findViewById(R.id.start_check).performClick();
        assertTrue(Launch.waitFor(() -> ShadowToast.getLatestToast() != null));
        return a;
    }

    @Test
    public void updateFindsNewerRelease() throws Exception {
        update a = checked();
        assertEquals("1.0(1)", text(a, R.id.version));
        assertEquals("检测到有新的版本了哦~~", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.newbox).getVisibility());
        assertEquals("1.1: 修复已知问题", text(a, R.id.new_version));
    }

    // Answers the app with body instead of the stand-in.
    void answer(String body) throws Exception {
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body.getBytes("UTF-8"));
            ex.close();
        });
        other.start();
        System.setProperty("http.proxyPort", "" + other.getAddress().getPort());
    }

    @Test
    public void updateCheckOtherAnswers() throws Exception {
        // Raising the installed versionCode to 2 makes it equal to the release's, which the app
        // treats as up to date and keeps newbox hidden.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertEquals(View.GONE, checked().findViewById(R.id.newbox).getVisibility());
        assertEquals("您当前已经是最新版本啦!", ShadowToast.getTextOfLatestToast());
        // A non-JSON page and truncated JSON take different error paths: the first gives a
        // format-error toast, the second reports the JSONException text.
        answer("<html>");
        checked();
        assertEquals("数据格式错误请重新再试", ShadowToast.getTextOfLatestToast());
        answer("{\"status\":");
        checked();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("错误:org.json.JSONException"));
    }

    // Checks, downloads, then completes the download as an archive of this app signed with archiveKey.
    update downloaded(String archiveKey) throws Exception {
        update a = checked();
        // The click enqueues one download and relabels the button, so the query below expects
        // exactly one first row.
        a.findViewById(R.id.download).performClick();
        assertEquals("已开始下载 点击重新开始", text(a, R.id.download));
        Cursor c = a.downloadManager.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals("http://203.0.113.10:8888/dd.apk", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertTrue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).endsWith("/Download/dd.apk"));
        path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        // Registers the downloaded file as a package with this app's name and archiveKey as its
        // signature. The installed app is given "0a0b", so only a matching key leads to the
        // installer.
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(archiveKey)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
        // The completion broadcast is handled on the main looper, which must be idled before the
        // outcome is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void downloadOpensInstaller() throws Exception {
        Intent install = shadowOf(downloaded("0a0b")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(ShadowToast.showedToast("流量卫士已经下载完成" + path));
    }

    @Test
    public void downloadWithOtherKeyIsRefused() throws Exception {
        assertNull(next(downloaded("0c0d")));
        assertEquals("安装包签名校验失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationClickCancelsDownload() throws Exception {
        update a = checked();
        a.findViewById(R.id.download).performClick();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {0}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已经取消下载", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(a.downloadManager).getRequestCount());
    }
}
