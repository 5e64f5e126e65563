/*
 * Draws a filled wave whose phase moves over time. A thread started when the view is attached
 * ticks every 30 ms, and the handler carries each tick onto the thread that built the view. There
 * redraw advances offset and requests onDraw. Interrupting the thread on detach ends the ticks.
 */
package net.alrolin.openvpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

//水波纹: 线程每30ms发消息给 handler, 由它调用 redraw()
public class shui extends View {
    /**
     * Handler() binds to the looper of the thread that constructs the view, so redraw and
     * invalidate run there and not on the ticking thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message inputMessage) {
            if (inputMessage.what == 0 || inputMessage.what == 1) {
                redraw();
            }
        }
    };
    private Paint paint = new Paint();
    private Path path = new Path();
    private Thread thread;
    float offset = 0;

    public shui(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF42A5F5);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(30L);
                        handler.sendEmptyMessageDelayed(1, 0L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt that arrives outside sleep leaves the flag set, so the next
                        // sleep throws at once and the loop still ends here.
                        return;
                    }
                }
            }
        });
        thread.start();
    }

    protected void onDetachedFromWindow() {
        thread.interrupt();
        super.onDetachedFromWindow();
    }

    public void redraw() {
        // At 0.1 rad per tick, the phase wraps at 2π after about 63 ticks, roughly 1.9 s per
        // cycle.
        offset = (offset + 0.1f) % (float) (2 * Math.PI);
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        path.reset();
        path.moveTo(0, h);
        // Starts at the bottom-left corner and closes at (w, h), so the default fill paints
        // everything under the curve.
        for (int x = 0; x <= w; x += 5) {
            // One sine period spans the width, with amplitude h/10 in integer division. For w=100,
            // x=25 and offset 0 the point is at h/2+h/10, below the middle because y grows
            // downward.
            path.lineTo(x, (float) (h / 2 + h / 10 * Math.sin(x * 2 * Math.PI / w + offset)));
        }
        path.lineTo(w, h);
        canvas.drawPath(path, paint);
    }
}
