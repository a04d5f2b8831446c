/*
 * Lists the currently subscribed cameras from SubscribeService with check marks so that the user
 * can pick some and unsubscribe them. cameraSelectedNodeList mirrors the adapter's checked rows
 * and is kept in step by row taps and by the select-all left action. After each change,
 * refBtnStatus updates the unsubscribe button and the left action label. The unsubscribe button
 * shows progress and posts deleteSubscribe, and removeSubscribeFinished then closes the page or
 * shows an error.
 */
package com.sydarex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.SubscribeService;
import com.sydarex.util.GroupOrCameraListAdapter;
import com.sydarex.util.SideBar;

import java.util.ArrayList;
import java.util.List;

// Subsribe Edit Activity

public class SubscribeEditActivity extends BaseActivity {

    private static final String TAG = "SubscribeEdit";

    private GroupOrCameraListAdapter adapter = null;
    private List<CloudServer.CameraNode> cameraNodeList = new ArrayList<>();
    /**
     * Checked nodes taken from cameraNodeList by reference, so remove and add work on the same
     * objects that cameraNodeList holds.
     */
    private List<CloudServer.CameraNode> cameraSelectedNodeList = new ArrayList<>();
    private ListView listView;
    private View progressView;
    private View makeUnSubscribe;

    /**
     * cameraPos indexes cameraNodeList and itemPos is the adapter row; only the row tap does
     * anything here.
     */
    private GroupOrCameraListAdapter.ItemButtonClicked itemButtonClicked = new GroupOrCameraListAdapter.ItemButtonClicked() {
        @Override
        public void liveButtonClicked(int cameraPos, int itemPos) {
            // handle selected
            final boolean selected = adapter.isSelected(itemPos);
            if (selected) {
                // remove
                cameraSelectedNodeList.remove(cameraNodeList.get(cameraPos));
            } else {
                // add
                cameraSelectedNodeList.add(cameraNodeList.get(cameraPos));
            }
            // The adapter flag is flipped after the list change so that both describe the same
            // selection before refBtnStatus reads the list.
            adapter.setSelected(itemPos, !selected);
            // refresh checked status
            refBtnStatus();
        }

        @Override
        public void recordButtonClicked(int cameraPos, int itemPos) {

        }

        @Override
        public void groupNodeClicked(int groupPos, int itemPos) {

        }

        @Override
        public void cameraLongPressed(int cameraPos, int itemPos) {

        }

        @Override
        public void subscribeButtonClicked(int cameraPos, int itemPos, boolean isSubed) {

        }
    };

    private SubscribeService.SubscribeChangedCallback subscribeChangedCallback = new SubscribeService.SubscribeChangedCallback() {
        @Override
        public void subscribeListChanged(List<CloudServer.CameraNode> cameraNodeList) {

        }
        @Override
        public void addSubscribeFinished(List<CloudServer.CameraNode> succeedList, boolean succeed, boolean timeout) {

        }
        @Override
        public void removeSubscribeFinished(List<CloudServer.CameraNode> succeedList, boolean succeed, boolean timeout) {
            // Progress is hidden for either outcome; on failure the selection is kept so the user
            // can try again.
            showProgressView(R.string.message_opt_read_tip, false);
            if (succeed) {
                exitPage();
            } else {
                int errId = R.string.subscribe_remove_error;
                if (timeout) {
                    errId = R.string.net_timeout;
                }
                showToast(errId);
            }
        }
    };
    private ActionItemClickedCallback actionItemClickedCallback = new ActionItemClickedCallback() {
        @Override
        public boolean rightActionClicked() {
            finish();
            return true;
        }
    };
    /**
     * Main-looper handler that runs deleteSubscribe in a later message, after the click handler
     * has queued the progress update.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe_edit);
        setLeftActionShow(true);
        setLeftActionText(R.string.message_opt_selectAll);
        setActivityTitle(R.string.title_activity_subscribe);
        setRightActionTextColor(true);
        setRightActionText(R.string.cancel);
        setRightActionShow(true);
        setActionItemClickedCallback(actionItemClickedCallback);

        // The subscribed list is read from SubscribeService once, when the page is created.
        cameraNodeList = SubscribeService.getInstance().getCameraNodeList();
        initListView();
        // An empty group list is passed so that the adapter gets only camera rows.
        List<CloudServer.GroupNode> groupList = new ArrayList<>();
        adapter = new GroupOrCameraListAdapter(this, groupList, cameraNodeList, true, true);
        adapter.setCheckedEnable(true, true);
        adapter.setItemButtonClicked(itemButtonClicked);
        listView.setAdapter(adapter);

        makeUnSubscribe = findViewById(R.id.makeUnSubscribe);
        makeUnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make un-subscribe
                showProgressView(R.string.message_opt_read_tip, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deleteSubscribe();
                    }
                });
            }
        });
        // Runs before any pick, so the unsubscribe button starts disabled and the left action
        // reads select-all.
        refBtnStatus();
        // progressView is found only here, but it is used only in posted runnables and callbacks
        // that run after onCreate.
        progressView = findViewById(R.id.progressView);
        SubscribeService.getInstance().addSubscribeChangedCallback(subscribeChangedCallback);
    }

    private void initListView() {
        listView = (ListView)findViewById(R.id.listView);
        SideBar sideBar = (SideBar) findViewById(R.id.sideBar);
        TextView dialog = (TextView) findViewById(R.id.sidebar_pop);
        sideBar.setTextView(dialog);
        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }

            }
        });
    }

    /**
     * Posted through progressView so that finish runs on the main thread when called from the
     * service callback.
     */
    private void exitPage() {
        progressView.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Sets the progress text and its visibility together in one main-thread step.
     */
    private void showProgressView(final int stringId, final boolean visible) {
        progressView.post(new Runnable() {
            @Override
            public void run() {
                TextView progressText = (TextView) progressView.findViewById(R.id.progressText);
                progressText.setText(stringId);
                progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });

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

    @Override
    public boolean leftActionClicked() {
        // Works as a toggle. If every camera is already picked it clears all, otherwise it picks
        // all: 1 of 3 picked becomes 3, and 3 of 3 becomes 0. With no cameras, 0 equals 0, so only
        // the label is refreshed.
        boolean selectAll = true;
        if (cameraSelectedNodeList.size() == cameraNodeList.size())
            selectAll = false;
        // The list is rebuilt in cameraNodeList order, so picks from earlier taps cannot leave
        // duplicates.
        cameraSelectedNodeList.clear();
        for (int i = 0; i < cameraNodeList.size(); i++) {
            if (selectAll)
                cameraSelectedNodeList.add(cameraNodeList.get(i));
            adapter.setSelected(cameraNodeList.get(i), selectAll);
        }
        refBtnStatus();
        return true;
    }

    private void refBtnStatus() {
        // The unsubscribe button needs at least one pick. The left label offers cancel-all only
        // when the list is non-empty and every camera is picked.
        if (cameraSelectedNodeList.size() > 0) {
            makeUnSubscribe.setEnabled(true);
        } else {
            makeUnSubscribe.setEnabled(false);
        }

        if (((cameraNodeList.size() == 0)) ||
                (cameraSelectedNodeList.size() != cameraNodeList.size()))
            setLeftActionText(R.string.message_opt_selectAll);
        else
            setLeftActionText(R.string.message_opt_selectAll_cancel);
    }

    // delete subscribed camera
    private void deleteSubscribe() {
        // Sends the current picks; the result comes back in removeSubscribeFinished.
        SubscribeService.getInstance().removeSubscribeList(cameraSelectedNodeList);
    }
}
