/*
 * Shows the saved account on the client screen with the password line left out, and opens the
 * update screen from its button.
 */
package net.alrolin.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import xfxcc.weit.R;

public class OpenVPNClient extends Activity {
    Modclass mod = new Modclass();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        //userinfo.txt: 用户名, 密码, 其余账号信息; 不显示密码
        String[] uinfo = mod.readFile(getFilesDir().getAbsolutePath() + "/userinfo.txt").split("\n");
        StringBuilder account = new StringBuilder(uinfo[0]);
        for (int i = 2; i < uinfo.length; i++) {
            account.append("\n").append(uinfo[i]);
        }
        ((TextView) findViewById(R.id.account)).setText(account);
        findViewById(R.id.open_update).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(OpenVPNClient.this, update.class));
            }
        });
    }
}
