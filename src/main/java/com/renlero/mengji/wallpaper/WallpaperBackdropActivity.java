/*
 * Builds a layout holding nothing but a close button pinned to the top-right corner, so the rest
 * of the window stays empty; tapping the button finishes the activity.
 */
package com.renlero.mengji.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Shows the system wallpaper itself: its theme sets android:windowShowWallpaper over a
 * transparent window, since Android 13+ keeps the wallpaper image from apps.
 */
public class WallpaperBackdropActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        Button close = new Button(this, null, 0, R.style.PrimaryButton);
        close.setText(R.string.close);
        close.setContentDescription(getString(R.string.close_preview));
        close.setOnClickListener(view -> finish());
        // 16 dp in pixels; the top margin is twice that, for example density 2 gives 32 px right
        // and 64 px top.
        int margin = Math.round(16 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
        params.setMargins(0, margin * 2, margin, 0);
        root.addView(close, params);
        setContentView(root);
    }
}
