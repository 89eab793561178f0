/*
 * Shows a short-lived activity that keeps the screen on while it is visible and closes itself 500
 * ms after it is created.
 */
package com.zalteria.sdk.android.internal.call;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

public class EmptyTransparentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Finish after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The no-argument Handler is bound to the looper of the thread running onCreate,
                // the main thread, so finish() runs on the UI thread.
                EmptyTransparentActivity.this.finish();
            }
        }, 500);
    }
}
