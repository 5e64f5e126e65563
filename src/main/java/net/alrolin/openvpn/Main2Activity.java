/*
 * Shows a server page in a full-screen WebView, titled from the "name" extra, and lets that page
 * hand a verified account back to the app through a JavaScript object named app. Calling login
 * stores the account and passes control back to splash.
 */
package net.alrolin.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class Main2Activity extends Activity {
    Modclass mod = new Modclass();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link and form navigation inside this WebView, so the page
        // can post its login form without leaving the app.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new LoginBridge(), "app");
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    //登录页验证通过后由页面调用: 保存账号并重新启动splash
    public class LoginBridge {
        @JavascriptInterface
        public void login(String username, String pass) throws IOException {
            // MODE_PRIVATE in writeFile replaces any earlier content, so the file holds only the
            // two lines name and password after this call.
            mod.writeFile(Main2Activity.this, "userinfo.txt", username + "\n" + pass, "");
            Main2Activity.this.startActivity(new Intent(Main2Activity.this, splash.class));
            Main2Activity.this.finish();
        }
    }
}
