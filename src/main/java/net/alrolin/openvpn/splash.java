/*
 * Splash screen that picks the first real screen after launch. onCreate starts a worker thread
 * that checks for a saved credentials file, posts the stored username and password to a
 * login-check endpoint, and sends the first line of the reply to mHandler. On the main thread, the
 * handler then opens the login page, saves the reply and opens OpenVPNClient, or shows an error
 * toast. Every branch finishes this activity, and uinfo is shared between the thread and the
 * handler.
 */
package net.alrolin.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class splash extends Activity {
    Modclass mod = new Modclass();
    /**
     * Created during activity construction, so this handler is bound to the main thread's looper
     * and its branches can start activities and show toasts.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String error_status = msg.obj.toString();
            if (error_status.equals("error_need_login")) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(splash.this, Main2Activity.class);
                        intent.putExtra("url", "http://203.0.113.1:8888/app_api/api.php?act=login&");
                        intent.putExtra("name", "登录");
                        splash.this.startActivity(intent);
                        splash.this.finish();
                    }
                }, 3000L);
            }else if(error_status.equals("success_need_login")){
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // Needs a reply of at least six lines; a shorter one throws an index
                            // error here.
                            mod.writeFile(splash.this, "userinfo.txt", uinfo[1] + "\n" + uinfo[2] + "\n" + uinfo[3] + "\n" + uinfo[4] + "\n" + uinfo[5], "");
                            Intent intent = new Intent(splash.this, OpenVPNClient.class);
                            splash.this.startActivity(intent);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Runs even when the write fails, so the app then closes without opening
                        // the client.
                        splash.this.finish();
                    }
                }, 2000L);
            } else {
                Log.d("error_status", error_status);
                Toast.makeText(splash.this, "服务器响应错误请稍微再试！", Toast.LENGTH_SHORT).show();
                splash.this.finish();
            }
            super.handleMessage(msg);

        }
    };
    String[] uinfo;
    public String userinfopath = "";

    /**
     * Only tests whether the file exists, not whether its contents are valid.
     */
    public boolean isLogin() {
        boolean isLogin = false;
        try {
            File f = new File(this.userinfopath);
            if (!f.exists()) {
                Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
            } else {
                isLogin = true;
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
        return isLogin;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(xfxcc.weit.R.layout.activity_splash);
        // Must be set before the thread starts, because isLogin reads it.
        this.userinfopath = getFilesDir().getAbsolutePath() + "/userinfo.txt";
        new Thread(new Runnable() {
            public void run() {
                // Needed because isLogin may show a Toast from this worker thread.
                Looper.prepare();
                if (isLogin()) {
                    // Expects the username on the first line and the password on the second.
                    String[] ltoken = mod.readFile(userinfopath).split("\n");
                    String data = "username=" + ltoken[0] + "&pass=" + ltoken[1];

                    String result = mod.getHttp("http://203.0.113.1:8888/app_api/api.php?act=login_check", data);
                    Message msg = new Message();
                    // Assigned before sendMessage, so the success branch reads the full reply.
                    uinfo = result.split("\n");
                    msg.obj = uinfo[0];
                    mHandler.sendMessage(msg);

                } else {
                    Message msg = new Message();
                    msg.obj = "error_need_login";
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
