/*
 * Shows the installed app version and checks a remote endpoint for a newer build, then downloads,
 * verifies and opens the new APK. A button click fetches a JSON reply on a worker thread and posts
 * it to mHandler, which runs on the thread that created it and updates the views. If the reply's
 * versionCode is higher than the installed one, its url is kept in downloadpath for the download
 * button, which enqueues a DownloadManager request. A receiver registered in onCreate and
 * unregistered in onDestroy waits for the finished download and passes the file to AutoInstall
 * only if its signatures match the installed package.
 */
package net.alrolin.openvpn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import xfxcc.weit.R;

public class update extends Activity {
    /**
     * Installed version code, set in onCreate and compared against the remote versionCode in
     * mHandler.
     */
    int versionCode = 0;
    Modclass mod;
    TextView version;
    TextView new_version;
    Button start_check;
    Button download;
    LinearLayout newbox;
    /**
     * Remote APK url; null until mHandler sees a newer version, and read by the download click.
     */
    String downloadpath;
    DownloadManager downloadManager;
    BroadcastReceiver receiver;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the activity, so the
     * view updates here run there rather than on the network thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Only a reply that starts with "{" is parsed as JSON; anything else gets the
                // format-error toast.
                if (msg.obj.toString().indexOf("{") ==0) {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(msg.obj.toString()).nextValue();
                    String status = jsonObject.getString("status");
                    // A status other than "success" ends handling with no message to the user.
                    if (status != null && status.length() >0 && status.equals("success")) {
                        int netversion = Integer.valueOf(jsonObject.getString("versionCode"));
                        // For example, with installed versionCode 5, a reply of "6" reveals newbox
                        // and keeps the url, while "5" or lower shows the already-latest toast.
                        if(netversion > versionCode){
                            downloadpath = jsonObject.getString("url");
                            String netversions = jsonObject.getString("content");
                            new_version.setText(netversions);
                            newbox.setVisibility(View.VISIBLE);
                            Toast.makeText(update.this, "检测到有新的版本了哦~~", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(update.this, "您当前已经是最新版本啦!", Toast.LENGTH_SHORT).show();

                        }

                    }
                } else {
                    Toast.makeText(update.this, "数据格式错误请重新再试", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(update.this, "错误:"+e.toString(), Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Reads versionCode from the package's own PackageInfo, falling back to 0 if the lookup fails.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Same lookup as getVersionCode but for versionName, falling back to an empty string.
     */
    private String getVersionName(Context context) {
        String versionName = "";
        try {
            //获取软件版本名，对应AndroidManifest.xml下android:versionName
            versionName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    /**
     * Returns true only when the archive parses, carries signatures, declares this app's package
     * name, and its signature array equals the installed one element by element in the same order;
     * every other case returns false.
     */
    private boolean matchesInstalledSignature(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Enqueues the url as a visible download saved as dd.apk under the app-specific external
     * Downloads directory. The id returned by enqueue is not kept.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void downloadnew(String url) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(
                uri);
        request.setTitle("流量卫士");
        request.setDescription("轻触终止下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,"dd.apk");
        downloadManager.enqueue(request);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        mod = new Modclass();
        version = (TextView) findViewById(R.id.version);
        start_check = (Button) findViewById(R.id.start_check);
        download = (Button) findViewById(R.id.download);
        newbox = (LinearLayout) findViewById(R.id.newbox);
        new_version = (TextView) findViewById(R.id.new_version);
        versionCode = getVersionCode(this);
        version.setText(getVersionName(update.this)+"("+versionCode+")");
        //设置按钮监听
        start_check.setOnClickListener(new myClick());
        download.setOnClickListener(new myClick());

        // One receiver handles both completion and notification taps, told apart by action.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // The download id defaults to -1 when absent, in which case the query finds no
                    // row and moveToFirst skips the install path.
                    long completeDownLoadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadManager.Query query = new DownloadManager.Query();
                    Cursor cur = downloadManager.query(query.setFilterById(completeDownLoadId));

                    if (cur.moveToFirst()) {
                        //下载文件路径
                        int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        //下载文件uri
                        int downloadUriIndex = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        //下载完毕的文件路径
                        String apkPath = cur.getString(columnIndex);
                        String uriStr = cur.getString(downloadUriIndex);
                        Log.d("d", apkPath + " : " + uriStr);
                        Toast.makeText(update.this, "流量卫士已经下载完成"+apkPath, Toast.LENGTH_SHORT).show();
                        // The signature check gates installation, so a mismatched or foreign APK
                        // is reported and left uninstalled.
                        if (matchesInstalledSignature(apkPath)) {
                            AutoInstall.setUrl(apkPath);
                            AutoInstall.install(update.this);
                        } else {
                            Toast.makeText(update.this, "安装包签名校验失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    cur.close();
                } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                    long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                    // Tapping the download notification removes every download id the tap carries,
                    // which cancels them.
                    downloadManager.remove(ids);
                    Toast.makeText(update.this, "已经取消下载", Toast.LENGTH_SHORT).show();

                }

            }
        };
        // Registered here and unregistered in onDestroy, so the pair must stay together.
        registerReceiver(receiver, filter);
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    public class myClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.start_check:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The worker thread gets its own Looper; the reply still reaches the
                            // views only through mHandler.
                            Looper.prepare();
                            String result = mod.getHttp("http://203.0.113.10:8888/app_api/api.php?act=app_check", "");
                            Message msg = new Message();
                            msg.obj = result;
                            // The raw reply string from mod.getHttp travels as msg.obj to
                            // handleMessage.
                            mHandler.sendMessage(msg);
                        }
                    }).start();
                    break;

                case R.id.download:
                    download.setText("已开始下载 点击重新开始");
                    // Passes whatever downloadpath holds, so this only has a url after a check has
                    // found a newer version.
                    downloadnew(downloadpath);
                    break;
            }
        }

    }
    /**
     * Holds the APK path and context in static fields, so setUrl must be called before install.
     */
    public static class AutoInstall {
        private static Context mContext;
        private static String mUrl;

        public static void install(Context ctx) {
            mContext = ctx;

            Intent i = new Intent(Intent.ACTION_VIEW);
            // Builds an ACTION_VIEW intent for the saved file, typed as an Android package
            // archive, and starts it from the given context.
            i.setDataAndType(Uri.fromFile(new File(mUrl)),
                    "application/vnd.android.package-archive");
            mContext.startActivity(i);
        }

        public static void setUrl(String url) {
            mUrl = url;
        }
    }
}
