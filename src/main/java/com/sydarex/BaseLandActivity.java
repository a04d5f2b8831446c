/*
 * Full-screen landscape activity. On creation it takes the action bar's custom view out, hides the
 * action bar and hides the status bar. Subclasses then place that view themselves through
 * setActionViewRootView and toggle it with actionBarShow and actionBarHide. System UI visibility
 * changes are forwarded to the empty statusbarVisibility hook.
 */
package com.sydarex;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class BaseLandActivity extends BaseActivity {
    private static final String TAG = "BaseLandActivity";

    private View rootView;
    private View actionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = getWindow().getDecorView();
        rootView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A visibility value of 0 means no system UI flags are set, so the hook
                        // receives true when the bars are shown again.
                        statusbarVisibility(visibility == 0);
                    }
                });
        // The custom view is kept before it is cleared from the action bar, so the overridden
        // show, hide and showing checks act on it instead.
        actionView = actionBar.getCustomView();
        actionBar.hide();
        actionBar.setCustomView(null);

        hideStatusBar();
    }

    @Override
    public void actionBarHide() {
        if(actionView != null) actionView.setVisibility(View.GONE);
    }

    @Override
    public void actionBarShow() {
        if(actionView != null) actionView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isActionbarShowing() {
        return actionView != null && actionView.getVisibility() == View.VISIBLE;
    }

    protected void statusbarVisibility(boolean visibility) {

    }

    protected void setActionViewRootView(ViewGroup rootView) {
        rootView.addView(actionView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void hideStatusBar() {
        // Before Jelly Bean, window flags give full screen; later versions use system UI flags on
        // the decor view, and KitKat and later also make the status bar translucent.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            getWindow().setFlags(uiOptions, uiOptions);
        }
        else {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            rootView.setSystemUiVisibility(uiOptions);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
