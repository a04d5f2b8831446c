/*
 * Camera search screen that runs in one of two modes read from the launching intent. In normal
 * mode it opens live video or playback for a found camera; in subscribe mode it adds cameras to
 * the subscription list and returns to SubscribeAddActivity. CameraSearchView owns the search UI
 * and list, and its item buttons call into itemButtonClicked, which starts subscribe requests on
 * the SubscribeService singleton. The service reports back through subscribeChangedCallback, which
 * is registered in onCreate and removed in onDestroy, and which hides the progress view and then
 * updates the list or shows an error.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.SubscribeService;
import com.sydarex.util.CameraSearchView;
import com.sydarex.util.GroupOrCameraListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CameraSearchActivity extends BaseActivity {
    private static final String TAG = "CameraSearchActivity";
    public static final String SEARCH_TYPE = "SEARCH_TYPE";
    public static final String SUBSCRIBE_TYPE = "SEARCH_TYPE_SUBSCRIBE";

    private CameraSearchView cameraSearchView;
    private Handler handler = new Handler(Looper.getMainLooper());
    private SubscribeService.SubscribeChangedCallback subscribeChangedCallback = new SubscribeService.SubscribeChangedCallback() {
        @Override
        public void subscribeListChanged(List<CloudServer.CameraNode> cameraNode) {

        }

        @Override
        public void addSubscribeFinished(List<CloudServer.CameraNode> cameras, boolean success, boolean net_timeout) {
            cameraSearchView.showProgressView(R.string.subscribe_adding, false);
            if(success) {
                if(subscribeType) finish();
                cameraSearchView.addSubscribeList(cameras);
            }
            else {
                int errId = R.string.subscribe_add_error;
                if(net_timeout) errId = R.string.net_timeout;
                showToast(errId);
            }
        }

        @Override
        public void removeSubscribeFinished(List<CloudServer.CameraNode> cameras, boolean success, boolean net_timeout) {
            cameraSearchView.showProgressView(R.string.subscribe_removing, false);
            if(success) {
                cameraSearchView.removeSubscribeList(cameras);
            }
            else {
                int errId = R.string.subscribe_remove_error;
                if(net_timeout) errId = R.string.net_timeout;
                showToast(errId);
            }
        }
    };

    private GroupOrCameraListAdapter.ItemButtonClicked itemButtonClicked = new GroupOrCameraListAdapter.ItemButtonClicked() {
        @Override
        public void groupNodeClicked(int groupPos, int nodePos) {

        }
        @Override
        public void cameraLongPressed(int cameraPos, int itemPos) {

        }
        @Override
        public void liveButtonClicked(int cameraPos, int itemPos) {
            // In subscribe mode the live button subscribes to the camera directly with no progress
            // view; the result still arrives through addSubscribeFinished.
            if (subscribeType) {
                SubscribeService.getInstance().addSubscribe(cameraSearchView.getSearchCameraList().get(cameraPos));
            }
            else {
                // Offline cameras get a toast naming them; online ones are wrapped in a one-item
                // list so the list-based gotoVideoView overload can be reused.
                if(!cameraSearchView.getSearchCameraList().get(cameraPos).isOnline()) {
                    showToast(cameraSearchView.getSearchCameraList().get(cameraPos).camName + " " + getString(R.string.camera_notonline_toast));
                }
                else {
                    ArrayList<CloudServer.CameraNode> list = new ArrayList<CloudServer.CameraNode>();
                    list.add(cameraSearchView.getSearchCameraList().get(cameraPos));
                    gotoVideoView(list);
                }
            }
        }
        @Override
        public void subscribeButtonClicked(int cameraPos, int itemPos, boolean isSubscribed) {
            Log.d(TAG, "subscribeButtonClicked");
            // isSubscribed selects the opposite action: a subscribed camera is removed and an
            // unsubscribed one is added, with the matching progress text shown until the service
            // reports back.
            if(isSubscribed) {
                cameraSearchView.showProgressView(R.string.subscribe_removing, true);
                SubscribeService.getInstance().removeSubscribe(cameraSearchView.getSearchCameraList().get(cameraPos));
            }
            else {
                cameraSearchView.showProgressView(R.string.subscribe_adding, true);
                SubscribeService.getInstance().addSubscribe(cameraSearchView.getSearchCameraList().get(cameraPos));
            }
        }
        @Override
        public void recordButtonClicked(int cameraPos, int itemPos) {
            Log.d(TAG, "recordButtonClicked");
            CloudServer.CameraNode cameraNode = cameraSearchView.getSearchCameraList().get(cameraPos);

            // Playback date selection is only entered for online cameras.
            if (!cameraNode.isOnline()) {
                String tipsStr = cameraNode.camName + " " + getString(R.string.camera_notonline_record_toast);
                showToast(tipsStr);
            } else {
                enterPlaybackDateSelectPage(cameraNode);
            }
        }
    };

    /**
     * Stays false unless the intent carries a non-empty bundle under SEARCH_TYPE whose
     * SUBSCRIBE_TYPE flag is true.
     */
    private boolean subscribeType = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_search);
        actionBarHide();

        Bundle searchBundle = getIntent().getBundleExtra(SEARCH_TYPE);
        if(searchBundle != null && !searchBundle.isEmpty()) {
            subscribeType = searchBundle.getBoolean(SUBSCRIBE_TYPE, false);
        }

        View rootView = findViewById(R.id.searchCameraRoot);
        cameraSearchView = new CameraSearchView(this);
        cameraSearchView.setRootView(rootView);
        cameraSearchView.setItemButtonClicked(itemButtonClicked);
        cameraSearchView.setCameraSearchCallback(new CameraSearchView.CameraSearchCallback() {
            @Override
            public void cancelClicked() {
                exitPage();
            }
        });
        if(subscribeType) cameraSearchView.setListItemSwipEnable(false);
        // Registered after cameraSearchView exists, because the callbacks use it; the matching
        // removal is in onDestroy.
        SubscribeService.getInstance().addSubscribeChangedCallback(subscribeChangedCallback);
    }
    private void exitPage() {
        // In subscribe mode, leaving starts a new SubscribeAddActivity before this screen
        // finishes.
        if(subscribeType) {
            Intent intent = new Intent(this, SubscribeAddActivity.class);
            startActivity(intent);
        }
        finish();
    }
    @Override
    public boolean handleBackKey() {
        exitPage();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscribeService.getInstance().removeSubscribeChangedCallback(subscribeChangedCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    private void gotoVideoView(ArrayList<CloudServer.CameraNode> searchList) {
        // An empty list returns without navigating. Otherwise device IDs, channel IDs and names
        // are split into parallel lists, where index i of each describes the same camera.
        int size = searchList.size();
        if(size == 0) return;

        ArrayList<String> devIds = new ArrayList<String>();
        ArrayList<String> chnIds = new ArrayList<String>();
        ArrayList<String> chnNames = new ArrayList<String>();
        for(int i = 0; i < size; ++i) {
            devIds.add(searchList.get(i).devId);
            chnIds.add(searchList.get(i).chnId);
            chnNames.add(searchList.get(i).camName);
        }

        gotoVideoView(devIds, chnIds, chnNames);
    }
}
