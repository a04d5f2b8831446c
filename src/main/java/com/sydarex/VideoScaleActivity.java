/*
 * Lets the user choose between original and full-screen video scaling: the saved SettingService
 * flag decides which of two check marks shows, and each button swaps the marks and saves its
 * choice at once.
 */
package com.sydarex;

import android.os.Bundle;
import android.view.View;

import com.sydarex.service.SettingService;

public class VideoScaleActivity extends BaseActivity {

    private View originalCb;
    private View fullscreenCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_scale_setting);
        setLeftActionShow(true);
        setActivityTitle(R.string.video_scale);

        originalCb = findViewById(R.id.originalCb);
        fullscreenCb = findViewById(R.id.fullscreenCb);

        boolean isFullscreen = SettingService.getInstance().isFullScreen();

        // Exactly one mark is visible; INVISIBLE rather than GONE keeps the hidden mark's space in
        // its row.
        originalCb.setVisibility(isFullscreen? View.INVISIBLE : View.VISIBLE);
        fullscreenCb.setVisibility(isFullscreen? View.VISIBLE : View.INVISIBLE);

        View originalBtn = findViewById(R.id.originalBtn);
        originalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenCb.setVisibility(View.INVISIBLE);
                originalCb.setVisibility(View.VISIBLE);
                // The setting is written on each tap, so there is no separate save step and
                // leaving the screen keeps the last choice.
                SettingService.getInstance().setFullScreen(false);
            }
        });


        View fullscreenBtn = findViewById(R.id.fullscreenBtn);
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                originalCb.setVisibility(View.INVISIBLE);
                fullscreenCb.setVisibility(View.VISIBLE);
                SettingService.getInstance().setFullScreen(true);

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
