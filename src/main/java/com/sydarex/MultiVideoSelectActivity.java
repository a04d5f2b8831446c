/*
 * Lets the user pick several cameras, either from a list of favorites and root groups or from a
 * search panel, and then opens a multi-video view or a shout screen. The picks are kept in
 * SettingService's selected-camera list, which every handler here reads and changes. onResume asks
 * CloudServer for the root groups when none are loaded. The network callback builds the adapter
 * and posts mListViewRunnable, which hides the progress view, marks the cameras already selected
 * and attaches the adapter. The selection is cleared on confirm and on back, and onCreate sets the
 * multi-select count from the intent extra.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.cloud.CloudServer.CameraNode;
import com.sydarex.cloud.CloudServer.GroupNode;
import com.sydarex.cloud.CloudServer.NetWorkCallback;
import com.sydarex.service.SettingService;
import com.sydarex.service.SubscribeService;
import com.sydarex.service.SubscribeService.SubscribeChangedCallback;
import com.sydarex.util.CameraSearchView;
import com.sydarex.util.GroupOrCameraListAdapter;
import com.sydarex.util.GroupOrCameraListAdapter.ItemButtonClicked;
import com.sydarex.util.SideBar;

import java.util.ArrayList;
import java.util.List;

public class MultiVideoSelectActivity extends BaseActivity{
	private static final String TAG = "MultiVideoSelect";
	public static final String Bundle_Key_video_shout = "video_shout_type";
	public static final int Video_select_type = 1;
	public static final int Shout_select_type = 2;
	
	private View selectedScrollView;
	private LinearLayout selectedScrollViewContainer;
	private View rootSiteView;
	private SideBar sideBar;
	private View searchView;
	private View searchResualtRootView; 
	private CameraSearchView cameraSearchView;
	
	/**
	 * Reads the selection before clearing it, so the video view gets the cameras. Clearing before
	 * finish means the next visit starts with nothing selected.
	 */
	private BaseActivity.ActionItemClickedCallback actionItemClickedCallback = new ActionItemClickedCallback() {	
			@Override
			public boolean rightActionClicked() {
				showSearchView(false);
			
				if(videoOrShoutType == Video_select_type) {
					gotoVideoView(SettingService.getInstance().getSelectedCameraList());
				}
				else {
					gotoShoutView();
				}
				SettingService.getInstance().clearSelectedCameraList();
				finish();
				return true;
			}
	};
	
	/**
	 * Set from the intent in onCreate. It chooses the confirm target and the multi-select count,
	 * and whether SiteAndCameraActivity shows its select-all option.
	 */
	private int videoOrShoutType = Video_select_type;
	private View progressView = null;
	private ListView listView = null;
	private CloudServer cloudServer = null;
	private List<GroupNode> groupList = new ArrayList<GroupNode>();
	private List<CameraNode> cameraList = new ArrayList<CameraNode>();
	private GroupOrCameraListAdapter adapter = null;
	private boolean cameraSearching = false;
	private List<CameraNode> favoriteCameraList = new ArrayList<CameraNode>();
	private Handler mListViewHandler = new Handler();
	
	/**
	 * Runs on the handler's thread after the adapter is built or the favorites change. It
	 * re-applies SettingService's selection to the adapter before attaching it, so the existing
	 * picks show as checked.
	 */
	private Runnable mListViewRunnable = new Runnable() {
		public void run() {
			progressView.setVisibility(View.GONE);
			if(adapter != null && listView != null) {
				List<CameraNode> list = SettingService.getInstance().getSelectedCameraList();
				for(int i = 0; i < list.size(); i ++) {
					adapter.setSelected(list.get(i), true);
				}
				listView.setAdapter(adapter);
			}
		}
	};
	
	/**
	 * Shared by the list adapter and the search view. Only live-button and group taps do anything
	 * here.
	 */
	private ItemButtonClicked itemButtonClicked = new ItemButtonClicked() {
		@Override
		public void cameraLongPressed(int cameraPos, int itemPos) {
		}
		
		@Override
		public void subscribeButtonClicked(int cameraPos, int itemPos, boolean globalAdd) {
			
		}
		
		@Override
		public void liveButtonClicked(int cameraPos, int itemPos) {
			// While searching, cameraPos indexes the search results; otherwise it indexes
			// favoriteCameraList. Offline cameras are refused with a toast and leave the strip
			// untouched.
			if(cameraSearching) {
				CameraNode cameraNode = cameraSearchView.getSearchCameraList().get(cameraPos);
				if(!cameraNode.isOnline()) {
					String toastMsg = cameraNode.camName + " " + getString(R.string.camera_notonline_toast);
					MultiVideoSelectActivity.this.showToast(toastMsg);
					return;
				}
				// A false return from addSelectedCamera triggers the count warning, and the item
				// stays unmarked.
				if(!SettingService.getInstance().addSelectedCamera(cameraNode)) {
					MultiVideoSelectActivity.this.showToast(R.string.multi_video_count_warning);
				}
				else {
					adapter.setSelected(cameraNode, true);
				}
				// The search panel closes and its results are cleared whether or not the add
				// succeeded.
				showSearchView(false);
				cameraSearchView.cleanSearchList();
			}
			else {
				CameraNode cameraNode;
				cameraNode = favoriteCameraList.get(cameraPos);
				if(!cameraNode.isOnline()) {
					String toastMsg = cameraNode.camName + " " + getString(R.string.camera_notonline_toast);
					MultiVideoSelectActivity.this.showToast(toastMsg);
					return;
				}
				// The item's current mark decides between removal and adding. A rejected add
				// forces isSelected to true, so the toggle below leaves the item unchecked. For
				// example, an unchecked item with the count reached becomes setSelected(itemPos,
				// false).
				boolean isSelected = adapter.isSelected(itemPos);
					
				if(isSelected) {
					SettingService.getInstance().removeSelectedCamera(cameraNode);
				}
				else {
					if(!SettingService.getInstance().addSelectedCamera(cameraNode)) {
						isSelected = true;
						MultiVideoSelectActivity.this.showToast(R.string.multi_video_count_warning);
					}
				}
				adapter.setSelected(itemPos, !isSelected);
			}
			refSelectedCameraViews();
		}
		
		@Override
		public void recordButtonClicked(int cameraPos, int itemPos) {
		
		}
		
		@Override
		public void groupNodeClicked(int groupPos, int itemPos) {
			// Group taps are ignored in search mode. Otherwise the group opens in
			// SiteAndCameraActivity in multi-select mode.
			if(!cameraSearching) {
				GroupNode gNode = groupList.get(groupPos);
				Bundle bundle = new Bundle();
				bundle.putString("title", gNode.name);
				bundle.putString("groupId", gNode.id);
				bundle.putString("groupName", gNode.name);
				gotoNewSiteAndCamera(bundle);
			}
		}
	};

	private NetWorkCallback netWorkCallback = new NetWorkCallback() {

		@Override
		public void groupNodeListReady(ArrayList<GroupNode> groupNodeList,
				boolean timeout) {
			groupList = new ArrayList<GroupNode>();
			if(timeout) {
				MultiVideoSelectActivity.this.showToast(R.string.root_group_timeout);
			}
			int i;
			// Each returned group is flagged as a root node before it replaces groupList.
			for(i = 0; i < groupNodeList.size(); i++) {
				groupNodeList.get(i).setRootNode(true);
			}
			for(i = 0; i < groupNodeList.size(); i++) {
				groupNodeList.get(i).setRootNode(true);
			}
			groupList = groupNodeList;
			// With an empty camera list, the adapter is built from root groups and favorites only.
			cameraList = new ArrayList<CameraNode>();
			refFavoriteAndServerList();
			SubscribeService.getInstance().refCameraState();
		}

		@Override
		public void groupCameraListReady(GroupNode gNode,
				ArrayList<CameraNode> cameraList,
				ArrayList<GroupNode> gNodeList, boolean timeout) {
			
		}
	};
	
	private SubscribeChangedCallback subscribeChangedCallback = new SubscribeChangedCallback() {
		
		@Override
		public void subscribeListChanged(List<CameraNode> cameraList) {
			// Takes the service's current list rather than the callback argument.
			favoriteCameraList = SubscribeService.getInstance().getCameraNodeList();
			// Before the groups have loaded there is no adapter yet; it takes the favorites when built.
			if(adapter != null) {
				adapter.setFavoriteCameraList(favoriteCameraList);
				mListViewHandler.post(mListViewRunnable);
			}
		}
		
		@Override
		public void removeSubscribeFinished(List<CameraNode> list,
				boolean success, boolean timeout) {
			
		}
		
		@Override
		public void addSubscribeFinished(List<CameraNode> list,
				boolean success, boolean timeout) {
		}
	};
	
	private void initSelectedCameraView() {
		selectedScrollView = findViewById(R.id.selectedScrollView);
		selectedScrollViewContainer = (LinearLayout)selectedScrollView.findViewById(R.id.selectedScrollViewContainer);
	}
	
	/**
	 * Rebuilds the strip of selected cameras from scratch. Each inflated item_selected_camera row
	 * holds two name slots: i % 2 picks the slot, and a new row is inflated at slot 0. With 3
	 * selected, row 0 holds cameras 0 and 1, and row 1 holds camera 2. The confirm label gets the
	 * count appended, and it is disabled when nothing is selected.
	 */
	private void refSelectedCameraViews() {
		int cCount = SettingService.getInstance().getSelectedCameraCount();
		String rightActionText = getResources().getString(R.string.ensure);
		selectedScrollViewContainer.removeAllViews();
		
		if(cCount > 0) {
			selectedScrollView.setVisibility(View.VISIBLE);
			setRightActionEnable(true);
			rightActionText = rightActionText + "(" + cCount + ")";
			setRightActionText(rightActionText);
			View cameraItem = null;
			int viewCount = 2;
			int cameraNameViewId[] = {R.id.cameraNameView0, R.id.cameraNameView1};
			int cameraNameId[] = {R.id.cameraName0, R.id.cameraName1};
			int cameraNameDeleteId[] = {R.id.cameraNameDelete0, R.id.cameraNameDelete1};
			int vPos;
			TextView cameraName;
			View cameraNameView;
			View cameraNameDelete;
			List<CameraNode> cList = SettingService.getInstance().getSelectedCameraList();
			OnClickListener ocListener = new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The tag is the camera's index in the selected list when the strip was drawn.
					// Each removal redraws the strip, so the indices stay in step. The node is
					// fetched before removal so its adapter mark can be cleared afterwards.
					Integer pos = (Integer)view.getTag();
					CameraNode cNode = SettingService.getInstance().getSelectedCameraList().get(pos);
					SettingService.getInstance().removeSelectedCamera(pos);
					refSelectedCameraViews();
					removeFavoriteItemStatus(cNode);
				}
			};
			for(int i = 0; i < cCount; i ++) {
				vPos = i % viewCount;
				if(vPos == 0) {
					LayoutInflater lif = LayoutInflater.from(getBaseContext());
					cameraItem = lif.inflate(R.layout.item_selected_camera, null);
					selectedScrollViewContainer.addView(cameraItem);
				}
				cameraNameView = cameraItem.findViewById(cameraNameViewId[vPos]);
				cameraNameView.setVisibility(View.VISIBLE);
				cameraName = (TextView)cameraItem.findViewById(cameraNameId[vPos]);
				cameraName.setText(cList.get(i).camName);
				cameraNameDelete = cameraItem.findViewById(cameraNameDeleteId[vPos]);
				cameraNameDelete.setTag(new Integer(i));
				cameraNameDelete.setOnClickListener(ocListener);
			}
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// More than 2 cameras means more than one row. The strip is then held at
			// item_height_84 instead of wrapping its content.
			if(cCount > 2) {
				layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.item_height_84));
			}
			selectedScrollView.setLayoutParams(layoutParams);
		}
		else {
			selectedScrollView.setVisibility(View.GONE);
			setRightActionEnable(false);
		}
		// In the empty case this leaves the plain label, without a count.
		setRightActionText(rightActionText);
	}

	@Override
	public boolean leftActionClicked() {
		showSearchView(false);
		return super.leftActionClicked();
	}
	
	@Override
	protected void perBackKey() {
		// Back discards the selection, just as the confirm path does after using it.
		showSearchView(false);
		SettingService.getInstance().clearSelectedCameraList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multivideo_select);
		setLeftActionShow(true);
		setLeftActionText(R.string.cancel);
		setActivityTitle(R.string.multi_video_select);
		setRightActionShow(true);
		setRightActionText(R.string.ensure);
		setRightActionEnable(false);
		setActionItemClickedCallback(actionItemClickedCallback);
		Bundle bundle = getIntent().getExtras();
		// Defaults to video mode when the extra is absent.
		videoOrShoutType = bundle.getInt(Bundle_Key_video_shout, Video_select_type);
		if(videoOrShoutType == Video_select_type) {
			// Video mode passes 4 and shout mode passes 999. addSelectedCamera's refusals, which
			// show the count warning, are judged against this count.
			SettingService.getInstance().setMultiSelectedCount(4);
		}
		else {
			SettingService.getInstance().setMultiSelectedCount(999);
		}
		progressView = findViewById(R.id.rootProgress);
		if(cloudServer == null) {
			cloudServer = CloudServer.getInstance();
		}
		initListView();
		initSearchButton();
		initSelectedCameraView();
		// Unregistered in onDestroy; a list change before the groups have loaded only updates the favorites.
		SubscribeService.getInstance().addSubscribeChangedCallback(subscribeChangedCallback);
	}
	
	private void removeFavoriteItemStatus(CameraNode cNode) {
		adapter.setSelected(cNode, false);
	}
	
	/**
	 * Builds a new adapter each time the groups arrive. Attaching it and restoring the check marks
	 * are left to mListViewRunnable.
	 */
	private void refFavoriteAndServerList() {
		adapter = new GroupOrCameraListAdapter(this, groupList, cameraList, true, true);
		adapter.setCheckedEnable(true, false);
		adapter.setItemButtonClicked(itemButtonClicked);
		favoriteCameraList = SubscribeService.getInstance().getCameraNodeList();
		adapter.setFavoriteCameraList(favoriteCameraList);
		mListViewHandler.post(mListViewRunnable);
	}
	
	/**
	 * Runs on resume once the groups are loaded. It re-derives each favorite's mark from
	 * SettingService by devChnId, in video mode only.
	 */
	private void refFavoriteListStatus() { 
		if(Video_select_type == videoOrShoutType) {
			CameraNode cNode;
			for(int i = 0; i < favoriteCameraList.size(); i ++) {
				cNode = favoriteCameraList.get(i);
				adapter.setSelected(cNode, SettingService.getInstance().isSelectedCamera(cNode.devChnId));
			}
		}
	}
	
	private void initListView() {
		listView = (ListView)findViewById(R.id.listView);
		sideBar = (SideBar) this.findViewById(R.id.sideBar);
		TextView dialog = (TextView) findViewById(R.id.sidebar_pop);
		sideBar.setTextView(dialog);
		sideBar.setFavoriteEnable(true);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// jump to the first list entry of the touched letter; no list is built while the
				// groups are still loading
				int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
				// getPositionForSection yields -1 when no entry starts with the letter; the list
				// then stays where it is.
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		rootSiteView = findViewById(R.id.rootSiteView);
	}

	private void initSearchButton() {
		searchView = findViewById(R.id.searchView);
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSearchView(true);
			}
		});
		searchResualtRootView = findViewById(R.id.searchResualtRootView);
		cameraSearchView = new CameraSearchView(this);
		cameraSearchView.setRootView(searchResualtRootView);
		cameraSearchView.setItemButtonClicked(itemButtonClicked);
		cameraSearchView.setCameraSearchCallback(new CameraSearchView.CameraSearchCallback() {
			@Override
			public void cancelClicked() {
				cameraSearchView.cleanSearchList();
				showSearchView(false);
			}
		});
		cameraSearchView.setListItemSwipEnable(false);
	}
	
	/**
	 * The cameraSearching flag set here tells liveButtonClicked which list the positions refer to.
	 * The keyboard is hidden before the panel disappears.
	 */
	private void showSearchView(boolean show) {
		cameraSearching = show;
		if(show) {
			sideBar.setVisibility(View.GONE);
			rootSiteView.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);
			searchResualtRootView.setVisibility(View.VISIBLE);
			cameraSearchView.requestSearchTextFocus();
		}
		else {
			cameraSearchView.hiddenKeyboard();
			searchResualtRootView.setVisibility(View.GONE);
			sideBar.setVisibility(View.VISIBLE);
			rootSiteView.setVisibility(View.VISIBLE);
			searchView.setVisibility(View.VISIBLE);
		}
	}
	
	private void refetchServerSiteList() {
		// The progress view stays up until mListViewRunnable hides it, after the groups arrive.
		progressView.setVisibility(View.VISIBLE);
		cloudServer.getGroupNodeList(netWorkCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SubscribeService.getInstance().removeSubscribeChangedCallback(subscribeChangedCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Groups are fetched only while none are loaded, so an empty server reply repeats the
		// fetch on the next resume. Otherwise only the favorite marks are refreshed.
		if(groupList.size() == 0) {
			refetchServerSiteList();
		}
		else {
			refFavoriteListStatus();
		}
		// Redrawn on every resume, so the strip and confirm label match SettingService.
		refSelectedCameraViews();
	}
	
	private void gotoNewSiteAndCamera(Bundle bundle) {
		bundle.putBoolean("multi_select", true);
		// Select-all is offered only in shout mode.
		bundle.putBoolean("all_select_show", videoOrShoutType == Shout_select_type);
		Intent intent = new Intent(this, SiteAndCameraActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Splits the cameras into three parallel lists, where index j describes the same camera in
	 * each. An empty list opens nothing.
	 */
	private void gotoVideoView(List<CameraNode> list) {
		int size = list.size();
		if(size != 0) {
			ArrayList<String> devIdList = new ArrayList<String>();
			ArrayList<String> chnIdList = new ArrayList<String>();
			ArrayList<String> chnNameList = new ArrayList<String>();
			
			for(int j = 0; j < size; j ++) {
				devIdList.add(list.get(j).devId);
				chnIdList.add(list.get(j).chnId);
				chnNameList.add(list.get(j).camName);
			}
			gotoVideoView(devIdList, chnIdList, chnNameList);
		}
	}

	private void gotoShoutView() {
		Intent intent = new Intent(this, ShoutActivity.class);
		startActivity(intent);
	}
}
