package net.alrolin.openvpn;

import android.os.Handler;
import android.os.Message;

public class shui$1 extends Handler {
    public final shui this$0;

    public shui$1(shui this$0) {
        this.this$0 = this$0;
    }

    public void handleMessage(Message inputMessage) {
        if (inputMessage.what == 0 || inputMessage.what == 1) {
            this.this$0.redraw();
        }
    }
}
