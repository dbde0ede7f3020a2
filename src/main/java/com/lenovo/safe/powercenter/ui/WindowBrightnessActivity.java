/*
 * Applies a manual brightness level from the launching intent to this activity's own window, then
 * closes the activity. The finish call is posted through a handler, so it runs after onCreate
 * returns.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

/**
 * Process the brightness of screen.(Auto and Manual)
 */
public class WindowBrightnessActivity extends Activity {
    private final Handler handler = new BrightnessHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean auto = getIntent().getBooleanExtra("auto", false);
        int level = getIntent().getIntExtra("brightness", 10);
        if (!auto) {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The "brightness" extra, default 10, is on a 0–255 scale and becomes a fraction; for
            // example, 128 gives about 0.502.
            layoutParams.screenBrightness = level / 255.0f;
            window.setAttributes(layoutParams);
        }

        handler.sendEmptyMessage(0);
    }

    final class BrightnessHandler extends Handler {
        public final void handleMessage(Message msg) {

            finish();
            super.handleMessage(msg);
        }
    }

}
