package net.alrolin.openvpn;

public class shui$2 implements Runnable {
    public final shui this$0;

    public shui$2(shui this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(30L);
                shui.access$000(this.this$0).sendEmptyMessageDelayed(1, 0L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
