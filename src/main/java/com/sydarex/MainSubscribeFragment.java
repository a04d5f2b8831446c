/*
 * Shows the subscribed cameras in a swipe list with a letter side bar, and offers live video,
 * playback date selection and unsubscribing through a long-press option panel. onStart registers
 * this fragment's callbacks with the subscribe and snapshot services and asks SubscribeService to
 * refresh camera state. subscribeChangedCallback then rebuilds the adapter from the service's
 * camera list, and onStop unregisters the callbacks. cameraNodeList is replaced on every rebuild,
 * and item click handlers index it by the position the adapter reports. optIndex holds the
 * long-pressed position until the option panel closes.
 */
package com.sydarex;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.SubscribeService;
import com.sydarex.util.GroupOrCameraListAdapter;
import com.sydarex.util.SideBar;
import com.sydarex.util.SwipeListView;

import java.util.ArrayList;
import java.util.List;

public class MainSubscribeFragment extends NestFragment {
    private final static String TAG = "MainSubscribeFragment";
    /**
     * Assigned in initListView during onCreatedView; onStart and the callbacks dereference it
     * without a check, so they rely on the view having been created.
     */
    private SwipeListView listView = null;
    /**
     * Stays null until the first list refresh, which is why the side bar listener and the snapshot
     * callback check it before use.
     */
    private GroupOrCameraListAdapter adapter = null;
    private View addSubViewBtn;
    private View nodeListView;
    /**
     * Shown instead of the list and the add button when there are no subscribed cameras; see
     * refNoSubscribeLayout.
     */
    private View noSubscribeLayout;
    /**
     * Shared by loading, adding and removing, each with its own text.
     */
    private View progressView;

    /**
     * Replaced by SubscribeService's list on each refresh and after an unsubscribe; cameraPos and
     * optIndex values index this list.
     */
    private List<CloudServer.CameraNode> cameraNodeList = new ArrayList<CloudServer.CameraNode>();
    /**
     * Nothing in this class adds to it; it is handed to every new adapter next to the camera list.
     */
    private List<CloudServer.GroupNode> groupList = new ArrayList<CloudServer.GroupNode>();

    /**
     * Installed as the activity's right action in onStart and cleared in onStop; the action opens
     * SubscribeEditActivity.
     */
    private BaseActivity.ActionItemClickedCallback actionItemClickedCallback = new BaseActivity.ActionItemClickedCallback() {
        @Override
        public boolean rightActionClicked() {
            Intent intent = new Intent(mActivity, SubscribeEditActivity.class);
            startActivity(intent);

            return true;
        }
    };

    /**
     * -1 means no camera is picked. A long press sets it, and showItemOptView(false) resets it.
     */
    private int optIndex = -1;
    /**
     * Looked up on the activity rather than on this fragment's root view, see initItemOptView.
     */
    private View itemOperator;

    /**
     * Each handler first hides the progress view with the text its operation showed it with. On
     * success it rebuilds the list; on failure it toasts net_timeout when the call timed out,
     * otherwise the operation's own error, so a failed add without a timeout shows
     * subscribe_add_error.
     */
    private SubscribeService.SubscribeChangedCallback subscribeChangedCallback = new SubscribeService.SubscribeChangedCallback() {
        @Override
        public void subscribeListChanged(List<CloudServer.CameraNode> cameras) {
            // Also hides the loading indicator shown in onCreatedView.
            showProgressView(R.string.subscribe_loading, false);
            refGroupOrCameraList();
        }

        @Override
        public void addSubscribeFinished(List<CloudServer.CameraNode> deviceList, boolean succeed, boolean timeout) {
            showProgressView(R.string.subscribe_adding, false);
            if (succeed) {
                refGroupOrCameraList();
            } else {
                int errId = R.string.subscribe_add_error;
                if (timeout)
                    errId = R.string.net_timeout;
                showToast(errId);
            }
        }

        @Override
        public void removeSubscribeFinished(List<CloudServer.CameraNode> deviceList, boolean succeed, boolean timeout) {
            showProgressView(R.string.subscribe_removing, false);
            if (succeed) {
                refGroupOrCameraList();
            } else {
                int errId = R.string.subscribe_remove_error;
                if (timeout)
                    errId = R.string.net_timeout;
                showToast(errId);
            }
        }
    };

    /**
     * Any snapshot URL that arrives redraws the whole list. View.post queues the redraw on the UI
     * thread.
     */
    private CameraPicturesService.CameraSnapshotCallback snapshotCallback = new CameraPicturesService.CameraSnapshotCallback() {
        @Override
        public void cameraSnapshotUrlReady(String devChnId, String url) {
            if (adapter != null) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * cameraPos indexes cameraNodeList; itemPos is not used by these handlers.
     */
    private GroupOrCameraListAdapter.ItemButtonClicked itemButtonClicked = new GroupOrCameraListAdapter.ItemButtonClicked() {
        @Override
        public void groupNodeClicked(int groupPos, int itemPos) {
        }

        @Override
        public void liveButtonClicked(int cameraPos, int itemPos) {
            // Closes any swiped row before acting.
            listView.resetSwipeItem();

            // An offline camera only gets a toast with its name. An online one is wrapped in a
            // one-element list for gotoVideoView.
            if (!cameraNodeList.get(cameraPos).isOnline()) {
                showToast(cameraNodeList.get(cameraPos).camName + " " + getString(R.string.camera_notonline_toast));
            } else {
                ArrayList<CloudServer.CameraNode> cameraNodes = new ArrayList<CloudServer.CameraNode>();
                cameraNodes.add(cameraNodeList.get(cameraPos));

                gotoVideoView(cameraNodes);
            }
        }

        @Override
        public void recordButtonClicked(int cameraPos, int itemPos) {
            // Record and subscribe buttons only log and close the swiped row.
            Log.d(TAG, "recordButtonClicked");
            listView.resetSwipeItem();
        }

        @Override
        public void subscribeButtonClicked(int cameraPos, int itemPos, boolean cancel) {
            Log.d(TAG, "subscribeButtonClicked");
            listView.resetSwipeItem();
        }

        // Opens the option panel and remembers which camera it acts on.
        @Override
        public void cameraLongPressed(final int cameraPos, final int itemPos) {
            showItemOptView(true);
            optIndex = cameraPos;
        }
    };

    public MainSubscribeFragment() {
        mViewInit = new ViewInit() {
            @Override
            public int fragmentResource() {
                return R.layout.fragment_subscribe;
            }

            @Override
            public String titleResource() {
                return getString(R.string.title_activity_subscribe);
            }

            // Both add buttons share one listener that opens SubscribeAddActivity. The loading
            // indicator stays up until subscribeListChanged hides it.
            @Override
            public void onCreatedView() {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoAddSubPage();
                    }
                };
                View addBtn = mRootView.findViewById(R.id.btnSub);
                addBtn.setOnClickListener(onClickListener);

                addSubViewBtn = mRootView.findViewById(R.id.addSubViewBtn);
                addSubViewBtn.setOnClickListener(onClickListener);

                nodeListView = mRootView.findViewById(R.id.nodeListView);

                noSubscribeLayout = mRootView.findViewById(R.id.noSubscribeLayout);

                progressView = mRootView.findViewById(R.id.progressView);

                initListView();
                initItemOptView();

                showProgressView(R.string.subscribe_loading, true);
            }

            @Override
            public void onReCreatedView() {

            }
        };
    }

    /**
     * Undoes what onStart registered and closes the option panel. It also re-enables the right
     * action, which refNoSubscribeLayout may have disabled for an empty list.
     */
    @Override
    public void onStop() {
        SubscribeService.getInstance().removeSubscribeChangedCallback(subscribeChangedCallback);
        showItemOptView(false);
        mActivity.setRightActionShow(false);
        mActivity.setActionItemClickedCallback(null);
        CameraPicturesService.getInstance().removeCameraSnapshotCallback(snapshotCallback);
        mActivity.setRightActionEnable(true);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void gotoAddSubPage() {
        Intent intent = new Intent(mActivity, SubscribeAddActivity.class);
        startActivity(intent);
    }

    /**
     * Swiping is turned off. The side bar pops up the touched letter in sidebar_pop and scrolls
     * the list to that letter's section.
     */
    private void initListView() {
        listView = (SwipeListView) mRootView.findViewById(R.id.listView);
        listView.setSwipEnable(false);

        SideBar indexBar = (SideBar) mRootView.findViewById(R.id.sideBar);
        TextView dialogText = (TextView) mRootView.findViewById(R.id.sidebar_pop);
        indexBar.setTextView(dialogText);
        indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Uses only the first character of the touched letter; -1 means no section starts
                // with it or no list has arrived yet, so the list doesn't move.
                int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }

    /**
     * The right action becomes the edit button. Callbacks are added before refCameraState so that
     * results of that refresh reach this fragment.
     */
    @Override
    public void onStart() {
        super.onStart();

        mActivity.setRightActionTextColor(true);
        mActivity.setRightActionText(R.string.message_edit);
        mActivity.setRightActionShow(true);
        mActivity.setActionItemClickedCallback(actionItemClickedCallback);

        // Both callbacks are added before refreshing camera state so that the list and images
        // arriving from that refresh are not missed.
        listView.resetSwipeItem();
        CameraPicturesService.getInstance().addCameraSnapshotCallback(snapshotCallback);
        SubscribeService.getInstance().addSubscribeChangedCallback(subscribeChangedCallback);
        SubscribeService.getInstance().refCameraState();
    }

    /**
     * Tapping the panel background closes it. Each option acts only while optIndex is set, and
     * each closes the panel afterwards.
     */
    private void initItemOptView() {
        itemOperator = mActivity.findViewById(R.id.itemOperater);
        itemOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemOptView(false);
            }
        });
        View itemOpt = itemOperator.findViewById(R.id.itemUnSubscribe);
        itemOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optIndex != -1) {
                    // Shows the removing indicator until removeSubscribeFinished hides it. The row
                    // leaves the adapter at once rather than waiting for the service's reply.
                    showProgressView(R.string.subscribe_removing, true);
                    CloudServer.CameraNode camera = cameraNodeList.get(optIndex);
                    SubscribeService.getInstance().removeSubscribe(camera);
                    adapter.removeNode(camera);
                    // Reread so that later positions index the service's current list rather than
                    // the one the removed camera came from.
                    cameraNodeList = SubscribeService.getInstance().getCameraNodeList();
                }

                showItemOptView(false);
            }
        });
        itemOpt = itemOperator.findViewById(R.id.itemRecord);
        itemOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optIndex != -1) {
                    CloudServer.CameraNode camera = cameraNodeList.get(optIndex);
                    // Offline cameras get a toast instead of the playback date selection page.
                    if (!camera.isOnline())
                        showToast(camera.camName + " " + getString(R.string.camera_notonline_record_toast));
                    else
                        mActivity.enterPlaybackDateSelectPage(camera);
                }

                showItemOptView(false);
            }
        });
    }

    /**
     * Hides or shows both the panel and its inner subscribeOptView. Closing clears optIndex, so a
     * stale position cannot be used by a later option click.
     */
    private void showItemOptView(boolean bShow) {
        itemOperator.setVisibility(bShow ? View.VISIBLE : View.GONE);
        View optview = itemOperator.findViewById(R.id.subscribeOptView);
        optview.setVisibility(bShow ? View.VISIBLE : View.GONE);

        if (!bShow)
            optIndex = -1;
    }

    /**
     * An empty camera list hides the list and the add button, shows noSubscribeLayout and disables
     * the edit action. Any other size reverses all four.
     */
    private void refNoSubscribeLayout() {
        if (cameraNodeList.size() == 0) {
            mActivity.setRightActionEnable(false);
            nodeListView.setVisibility(View.GONE);
            addSubViewBtn.setVisibility(View.GONE);
            noSubscribeLayout.setVisibility(View.VISIBLE);
        } else {
            mActivity.setRightActionEnable(true);
            nodeListView.setVisibility(View.VISIBLE);
            addSubViewBtn.setVisibility(View.VISIBLE);
            noSubscribeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A new adapter is built on the calling thread for each refresh. Only setAdapter and the
     * empty-state update are posted to the UI thread.
     */
    private void refGroupOrCameraList() {
        cameraNodeList = SubscribeService.getInstance().getCameraNodeList();

        adapter = new GroupOrCameraListAdapter(mActivity, groupList, cameraNodeList, true, true);
        adapter.setItemButtonClicked(itemButtonClicked);

        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                refNoSubscribeLayout();
            }
        });
    }

    /**
     * Splits the nodes into three parallel lists in the same order, so index i of each list
     * describes the same camera. An empty list opens nothing.
     */
    private void gotoVideoView(ArrayList<CloudServer.CameraNode> nodes) {
        int size = nodes.size();

        if (size != 0) {
            ArrayList<String> devIds = new ArrayList<String>();
            ArrayList<String> chnIds = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();

            for (int i = 0; i < size; i++) {
                devIds.add(nodes.get(i).devId);
                chnIds.add(nodes.get(i).chnId);
                names.add(nodes.get(i).camName);
            }
            mActivity.gotoVideoView(devIds, chnIds, names);
        }
    }

    /**
     * Posted so callbacks can call it from any thread. The text is set even when hiding, since the
     * caller passes the text of the operation that finished.
     */
    private void showProgressView(final int id, final boolean bShow) {
        progressView.post(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView) progressView.findViewById(R.id.progressText);
                textView.setText(id);
                progressView.setVisibility(bShow ? View.VISIBLE : View.GONE);
            }
        });
    }
}
