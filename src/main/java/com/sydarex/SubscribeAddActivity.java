/*
 * Lets the user pick cameras to subscribe to by browsing the root groups and then the cameras of
 * one group. onCreate asks CloudServer for the root group list. Each netWorkCallback reply
 * rebuilds groupList, cameraList and a fresh adapter, then posts mListViewRunnable to attach that
 * adapter and to set the search entry and the complete action. Camera row taps edit
 * cameraSelectedList, and group taps call refetchCameraList for that group. The complete action
 * hands cameraSelectedList to SubscribeService, whose addSubscribeFinished callback closes the
 * page or shows an error.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.SubscribeService;
import com.sydarex.util.GroupOrCameraListAdapter;
import com.sydarex.util.SideBar;

import java.util.ArrayList;
import java.util.List;

public class SubscribeAddActivity extends BaseActivity {
    private static final String TAG = SubscribeAddActivity.class.getSimpleName();
    private View progressView = null;
    private ListView listView = null;

    private CloudServer cloudServer = null;
    private List<CloudServer.GroupNode> groupList = new ArrayList<>();
    /**
     * Group whose cameras are shown, or null while the root group list is shown; this decides
     * where a picked camera's group name comes from and whether the search entry is visible.
     */
    private CloudServer.GroupNode groupNode = null;
    private List<CloudServer.CameraNode> cameraList = new ArrayList<>();
    private GroupOrCameraListAdapter adapter = null;
    /**
     * Copies of cameras newly picked on this visit that are not yet subscribed; this is the list
     * sent to SubscribeService on complete.
     */
    private List<CloudServer.CameraNode> cameraSelectedList = new ArrayList<>();
    /**
     * Already subscribed cameras the user has unchecked on this visit; checking one again takes it
     * back out.
     */
    private List<CloudServer.CameraNode> cameraRemovedList = new ArrayList<>();

    /**
     * Adapter row callbacks: cameraPos indexes cameraList and groupPos indexes groupList, while
     * itemPos is the row position the adapter uses for its selection state.
     */
    private GroupOrCameraListAdapter.ItemButtonClicked itemButtonClicked = new GroupOrCameraListAdapter.ItemButtonClicked() {
        @Override
        public void liveButtonClicked(int cameraPos, int itemPos) {
            // The selection state before this tap picks the branch, and setSelected at the end
            // flips it.
            final boolean selected = adapter.isSelected(itemPos);
            CloudServer.CameraNode node = cameraList.get(cameraPos);
            String groupName;
            // At the root level there is no current group, so the camera's own groupName is used.
            if (groupNode == null)
                groupName = cameraList.get(cameraPos).groupName;
            else
                groupName = groupNode.name;
            // There are three cases. A checked row is unchecked and dropped from the picks. An
            // unchecked row whose camera is not subscribed gets a copy added that carries the
            // resolved group name. An unchecked row whose camera is already subscribed is checked
            // again and taken off cameraRemovedList.
            if (selected) {
                // remove camera from selected list
                for (int i = 0; i < cameraSelectedList.size(); i++) {
                    // The match uses isSameCamera rather than identity because cameraSelectedList
                    // holds copies made when the camera was picked.
                    if (cameraSelectedList.get(i).isSameCamera(node)) {
                        cameraSelectedList.remove(i);
                        break;
                    }
                }
                // an already subscribed camera is remembered as removed
                if (SubscribeService.getInstance().isSubscribe(node.getDevChnIdAndGroupId()))
                    cameraRemovedList.add(node);
            } else if (!SubscribeService.getInstance().isSubscribe(node.getDevChnIdAndGroupId())) {
                // add camera to selected list
                CloudServer.CameraNode tmpNode = new CloudServer.CameraNode(node.devChnId,
                        node.devId,
                        node.chnId,
                        node.camState,
                        node.camName,
                        node.groupId,
                        groupName);
                // The copy is stored instead of node so that it carries groupName, which inside a
                // group is the current group's name rather than node's own field.
                cameraSelectedList.add(tmpNode);
            } else {
                cameraRemovedList.remove(node);
            }
            adapter.setSelected(itemPos, !selected);
        }

        @Override
        public void recordButtonClicked(int cameraPos, int itemPos) {

        }

        @Override
        public void groupNodeClicked(int groupPos, int itemPos) {
            // Entering a group: the next groupCameraListReady reply replaces both lists and the
            // adapter with that group's content.
            groupNode = groupList.get(groupPos);
            refetchCameraList();
        }

        @Override
        public void cameraLongPressed(int cameraPos, int itemPos) {

        }

        @Override
        public void subscribeButtonClicked(int cameraPos, int itemPos, boolean isSubed) {

        }
    };

    /**
     * Created while the activity is constructed on the main thread, so it hands work from the
     * network callbacks to the main thread.
     */
    private Handler mListViewHandler = new Handler();
    /**
     * Attaches whatever adapter netWorkCallback built last and hides the progress view. It shows
     * the complete action only when cameraList has entries, and shows the search entry only at the
     * root level.
     */
    private Runnable mListViewRunnable = new Runnable() {
        @Override
        public void run() {
            showProgressView(false);
            if ((adapter != null) && (listView != null)) {
                adapter.setCheckedEnable(true, true);
                listView.setAdapter(adapter);
                if (cameraList.size() > 0) {
                    setRightActionShow(true);
                } else {
                    setRightActionShow(false);
                }
            }
            if (groupNode == null) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Each reply replaces groupList, cameraList and adapter outright instead of changing them,
     * then posts mListViewRunnable so the new adapter is attached on the main thread.
     */
    private CloudServer.NetWorkCallback netWorkCallback = new CloudServer.NetWorkCallback() {
        @Override
        public void groupNodeListReady(ArrayList<CloudServer.GroupNode> groupNodeList, boolean timeout) {
            // update list
            groupNode = null;
            // Root level: cameraList is emptied so that only groups are listed. On timeout a toast
            // is shown, but whatever groupNodeList holds is still used.
            groupList = new ArrayList<>();
            cameraList = new ArrayList<>();
            if (timeout) {
                showToast(R.string.root_group_timeout);
            }
            for (int i = 0; i < groupNodeList.size(); i++) {
                // Every returned group is marked as a root node before it is listed.
                groupNodeList.get(i).setRootNode(true);
            }
            groupList = groupNodeList;
            adapter = new GroupOrCameraListAdapter(SubscribeAddActivity.this, groupList, cameraList, true, true);
            adapter.setItemButtonClicked(itemButtonClicked);
            mListViewHandler.post(mListViewRunnable);
        }
        @Override
        public void groupCameraListReady(CloudServer.GroupNode gNode, ArrayList<CloudServer.CameraNode> cameraNodeList, ArrayList<CloudServer.GroupNode> groupNodeList, boolean timeout) {
            groupList = new ArrayList<>();
            cameraList = new ArrayList<>();
            // On timeout the two list fields stay empty and a toast is shown. Otherwise each
            // camera's subscribed flag is set from SubscribeService before the lists are taken
            // over.
            if (timeout) {
                showToast(R.string.sub_camera_timeout);
            } else {
                for (int i = 0; i < cameraNodeList.size(); i++) {
                    cameraNodeList.get(i).setSubscribe(SubscribeService.getInstance().isSubscribe(cameraNodeList.get(i).getDevChnIdAndGroupId()));
                }
                cameraList = cameraNodeList;
                groupList = groupNodeList;
            }
            groupNode = gNode;
            adapter = new GroupOrCameraListAdapter(SubscribeAddActivity.this, groupList, cameraNodeList, true, true);
            adapter.makeSubscribeStatus2Selected();
            adapter.makeSelectedStatus2Unenable();
            adapter.setItemButtonClicked(itemButtonClicked);
            mListViewHandler.post(mListViewRunnable);
        }
    };

    /**
     * The refresh is posted to listView so that notifyDataSetChanged runs on the main thread;
     * devChnId and url are not read, and the whole list is redrawn.
     */
    private CameraPicturesService.CameraSnapshotCallback snapshotCallback = new CameraPicturesService.CameraSnapshotCallback() {
        @Override
        public void cameraSnapshotUrlReady(final String devChnId, String url) {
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

    private BaseActivity.ActionItemClickedCallback actionItemClickedCallback = new BaseActivity.ActionItemClickedCallback() {
        @Override
        public boolean rightActionClicked() {
            // With nothing newly picked the page just closes. Otherwise the progress view stays up
            // until addSubscribeFinished reports the result.
            if (cameraSelectedList.size() == 0) {
                // just finish this activity
                finish();
            } else {
                showProgressView(true);
                // update subscribe list
                SubscribeService.getInstance().addSubscribeList(cameraSelectedList);
            }
            return true;
        }
    };
    private SubscribeService.SubscribeChangedCallback subscribeChangedCallback = new SubscribeService.SubscribeChangedCallback() {
        @Override
        public void subscribeListChanged(List<CloudServer.CameraNode> cameraNodeList) {

        }
        @Override
        public void addSubscribeFinished(List<CloudServer.CameraNode> succeedList, boolean succeed, boolean timeout) {
            // update subscribe add activity
            showProgressView(false);
            // Success closes the page. Failure shows the timeout message if the call timed out, or
            // else the general add error, and the picks stay in place for another try.
            if (succeed) {
                exitPage();
            } else {
                int errId = R.string.subscribe_add_error;
                if (timeout) {
                    errId = R.string.net_timeout;
                }
                showToast(errId);
            }
        }
        @Override
        public void removeSubscribeFinished(List<CloudServer.CameraNode> succeedList, boolean succeed, boolean timeout) {

        }

    };

    private View searchView;

    /**
     * finish is posted through progressView so that it runs on the main thread when called from a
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_add);
        setLeftActionShow(true);
        setLeftActionText(R.string.cancel);
        setActivityTitle(R.string.subscribe_add_title);
        progressView = findViewById(R.id.progress);
        listView = (ListView)findViewById(R.id.listView);
        if (cloudServer == null)
            cloudServer = CloudServer.getInstance();
        initListView();
        // Starts the root group request; the list stays empty until groupNodeListReady posts
        // mListViewRunnable.
        cloudServer.getGroupNodeList(netWorkCallback);

        // Registered here and removed in onDestroy so that snapshot updates stop reaching a
        // finished activity.
        CameraPicturesService.getInstance().addCameraSnapshotCallback(snapshotCallback);

        setRightActionTextColor(true);
        setRightActionText(R.string.complete);
        setActionItemClickedCallback(actionItemClickedCallback);

        // searchView is assigned after the group request starts, but mListViewRunnable reads it
        // only from the main thread queue, which runs after onCreate returns.
        searchView = findViewById(R.id.searchView);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // goto search camera activity
                Intent intent = new Intent(SubscribeAddActivity.this, CameraSearchActivity.class);
                Bundle bdl = new Bundle();
                // The search screen opens in subscribe mode, and this page closes so that it is
                // not returned to; picks made so far are not passed on.
                bdl.putBoolean(CameraSearchActivity.SUBSCRIBE_TYPE, true);
                intent.putExtra(CameraSearchActivity.SEARCH_TYPE, bdl);
                startActivity(intent);
                // this activity finish
                finish();
            }
        });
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
                // 该字母首次出现的位置; -1 also while no list has arrived yet
                int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }

            }
        });
    }

    /**
     * Shows the progress view and asks for groupNode's cameras; groupCameraListReady later
     * replaces the lists, and mListViewRunnable hides the progress view again.
     */
    private void refetchCameraList() {
        // refetch camera list by group
        showProgressView(true);
        cloudServer.getGroupCameraList(groupNode, netWorkCallback);

    }

    /**
     * The visibility change is posted to progressView so that callers on any thread can use this
     * method.
     */
    private void showProgressView(final boolean visible) {
        progressView.post(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters both service callbacks that onCreate added.
        CameraPicturesService.getInstance().removeCameraSnapshotCallback(snapshotCallback);
        SubscribeService.getInstance().removeSubscribeChangedCallback(subscribeChangedCallback);
    }
}
