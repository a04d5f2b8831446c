/*
 * Shows the sub-groups and cameras of one group fetched from CloudServer, and lets the user open
 * live video or playback, subscribe or unsubscribe, and filter the list through a panel that
 * slides in from the right. onCreate reads the launch extras, builds the views and registers
 * snapshot and subscription callbacks; onResume calls refetchCameraList, whose network callback
 * stores the new lists and calls refGroupOrCameraList. That method sets per-camera flags, builds a
 * fresh adapter and posts mListViewRunnable, which attaches the adapter and shows the right
 * action. In multi-select mode, taps edit a temporary selection in SettingService, which
 * "complete" commits and the back key discards. The callbacks registered in onCreate are removed
 * in onDestroy.
 */
package com.sydarex;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.cloud.CloudServer.CameraNode;
import com.sydarex.cloud.CloudServer.GroupNode;
import com.sydarex.cloud.CloudServer.NetWorkCallback;
import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.CameraPicturesService.CameraSnapshotCallback;
import com.sydarex.service.SettingService;
import com.sydarex.service.SettingService.CAMERA_LIST_FILTER_TYPE;
import com.sydarex.service.SubscribeService;
import com.sydarex.service.SubscribeService.SubscribeChangedCallback;
import com.sydarex.util.GroupOrCameraListAdapter;
import com.sydarex.util.GroupOrCameraListAdapter.ItemButtonClicked;
import com.sydarex.util.GroupOrCameraListAdapter.ItemStateChanged;
import com.sydarex.util.MyGestureListener;
import com.sydarex.util.MyGestureListener.GestureType;
import com.sydarex.util.MyGestureListener.GestureTypeCallback;
import com.sydarex.util.SideBar;
import com.sydarex.util.SwipeListView;

import java.util.ArrayList;
import java.util.List;

public class SiteAndCameraActivity extends BaseActivity {
	private final static String TAG = "SiteAndCameraActivity";
	/**
	 * Extras of the launching intent: the multi-select and select-all flags, the site type, and
	 * the group id and name.
	 */
	protected Bundle mData = null;

	public static final String Bundle_Key_multi_select = "multi_select";
	public static final String Bundle_Key_all_select_show = "all_select_show";
	/**
	 * Has an effect only in multi-select mode, where it shows the select-all box and wires the
	 * adapter's all-selected notifications to it.
	 */
	private boolean allSelectedBtnShow = false;
	private CheckBox allSelectBtn = null;
	/**
	 * Read from the extras in onCreate, defaulting to a node site when the key is absent.
	 */
	private int siteType = VideoSiteFragment.VideoSite_Type_Node;
	private SwipeListView listView = null;
	private CloudServer cloudServer = null;

	/**
	 * Replaced as a whole by netWorkCallback after a successful fetch; item callbacks index into
	 * it with positions from the adapter, so it must be the list the current adapter was built
	 * from.
	 */
	private ArrayList<CloudServer.GroupNode> groupList = new ArrayList<>();
	/**
	 * Built from the extras in onCreate; in multi-select mode it is replaced when a sub-group row
	 * is tapped, so this page reloads in place.
	 */
	private GroupNode groupNode = null;
	/**
	 * Same rule as groupList: cameraPos values from the adapter index into this list.
	 */
	private ArrayList<CameraNode> cameraList = new ArrayList<>();

	private GroupOrCameraListAdapter adapter = null;

	/**
	 * Snapshot URLs can arrive on any thread, so the refresh is posted to the list view and runs
	 * on the UI thread.
	 */
	private CameraSnapshotCallback snapshotCallback = new CameraSnapshotCallback() {
		@Override
		public void cameraSnapshotUrlReady(String devChnId, String snapshotUrl) {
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
	private View progressView = null;

	private Handler mListViewHandler = new Handler();
	/**
	 * Runs on the UI thread through mListViewHandler. It hides the progress view, sets the title
	 * from groupNode and attaches the newest adapter. Outside multi-select mode the right action
	 * is the filter icon; in multi-select mode it is the "complete" text.
	 */
	private Runnable mListViewRunnable = new Runnable() {
		@Override
		public void run() {
			showProgressView(R.string.loading_text, false);
			setActivityTitle(groupNode.name);
			if (adapter != null && listView != null) {
				listView.setAdapter(adapter); /* 通知listview刷新 */
				// Syncs the select-all box with the adapter's state for the cameras just loaded.
				allSelectBtn.setChecked(adapter.isAllSelected());

				if (cameraList.size() > 0) { /* 摄像头总数不为0，才显示列表右上角的菜单 */
					if (!multiSelectMode)
						setRightActionIcon(getResources().getDrawable(R.drawable.camera_filter_button));
					else
						setRightActionText(R.string.complete);
					setActionItemClickedCallback(actionItemClickedCallback);
					setRightActionShow(true);
				}
			}
		}
	};

	/**
	 * The order here matches filterTypeStringRes one to one and is used as an ordinal index into
	 * CAMERA_LIST_FILTER_TYPE.
	 */
	private CAMERA_LIST_FILTER_TYPE[] filterType = { CAMERA_LIST_FILTER_TYPE.SHOWING_ALL, CAMERA_LIST_FILTER_TYPE.SHOWING_ONLINE,
			CAMERA_LIST_FILTER_TYPE.SHOWING_OFFLINE };
	private int[] filterTypeStringRes = { R.string.camera_filter_show_all, R.string.camera_filter_show_online, R.string.camera_filter_show_offline };
	private View filterViewContainer, nodeListView;
	private ListView filterListView;
	private ListViewAdapter filterAdapter;
	/**
	 * Set only when the user picks a different filter; read once the panel has finished closing,
	 * so the list is rebuilt a single time and not on every tap.
	 */
	private boolean cameraFilterChanged = false;
	private View filterView;

	/**
	 * From the extras. It turns swiping off, makes live taps toggle the selection, gives the left
	 * action a cancel label and the right action a complete label, and reloads tapped sub-groups
	 * in place.
	 */
	private boolean multiSelectMode = false;

	@Override
	protected void perBackKey() {
		// The false here undoes the temporary selection; the true passed on "complete" in
		// rightActionClicked commits it instead.
		if (multiSelectMode) {
			/* 多选模式下，退出时恢复没完成的修改 */
			SettingService.getInstance().makeSelectedTempListEnable(false);
		}
	}

	private ActionItemClickedCallback actionItemClickedCallback = new ActionItemClickedCallback() {
		@Override
		public boolean rightActionClicked() {
			if (!multiSelectMode) {
				showOrHideCameraFilterView();
			} else { /* 多选模式下，点完成后才更新列表 */
				// The temporary selection is committed before finishing, so the page that opened
				// this one sees the new selection.
				SettingService.getInstance().makeSelectedTempListEnable(true);
				finish();
			}
			return true;
		}
	};

	/**
	 * 订阅回调
	 */
	private SubscribeChangedCallback subscribeChangedCallback = new SubscribeChangedCallback() {
		@Override
		public void subscribeListChanged(List<CameraNode> cameraNodeList) {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void addSubscribeFinished(List<CameraNode> cameraNodeList, boolean success, boolean timeout) {
			showProgressView(R.string.subscribe_adding, false);
			if (success) {
				for (int i = 0; i < cameraNodeList.size(); i++) {
					CameraNode changed = cameraNodeList.get(i);
					for (int j = 0; j < cameraList.size(); j++) {
						CameraNode cam = cameraList.get(j);
						if (changed.isSameCamera(cam)) {
							cam.setSubscribe(true);
							adapter.setSubscribe(cam, true);
							break;
						}
					}
				}
				showToast(R.string.subscribe_added_warning);
			} else {
				int toastRes = R.string.subscribe_add_error;
				// A timeout replaces the generic failure text with the network-timeout text.
				if (timeout)
					toastRes = R.string.net_timeout;
				showToast(toastRes);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void removeSubscribeFinished(List<CameraNode> cameraNodeList, boolean success, boolean timeout) {
			showProgressView(R.string.subscribe_removing, false);
			if (success) {
				for (int i = 0; i < cameraNodeList.size(); i++) {
					CameraNode changed = cameraNodeList.get(i);
					for (int j = 0; j < cameraList.size(); j++) {
						CameraNode cam = cameraList.get(j);
						if (changed.isSameCamera(cam)) {
							cam.setSubscribe(false);
							adapter.setSubscribe(cam, false);
							break;
						}
					}
				}
				showToast(R.string.subscribe_removed_warning);
			} else {
				int toastRes = R.string.subscribe_remove_error;
				if (timeout)
					toastRes = R.string.net_timeout;
				showToast(toastRes);
			}
		}
	};

	private ItemButtonClicked itemButtonClicked = new ItemButtonClicked() {
		@Override
		public void recordButtonClicked(int cameraPos, int position) {
			Log.d(TAG, "recordButtonClicked");
			listView.resetSwipeItem();
			CameraNode cam = cameraList.get(cameraPos);
			if(!cam.isOnline()) {
				String toast = cam.camName + " " + getString(R.string.camera_notonline_record_toast);
				showToast(toast);
			} else {
				enterPlaybackDateSelectPage(cam);
			}
		}

		@Override
		public void liveButtonClicked(int cameraPos, int position) {
			listView.resetSwipeItem();
			CameraNode cam = cameraList.get(cameraPos);
			if (!cam.isOnline()) {
				String toast = cam.camName + " " + getString(R.string.camera_notonline_toast);
				showToast(toast);
			} else {
				if (multiSelectMode) {
					boolean selected = adapter.isSelected(position);
					if (selected) {
						SettingService.getInstance().removeSelectedCameraTemp(cam);
					} else {
						if (!SettingService.getInstance().addSelectedCameraTemp(cam)) {
							selected = true;
							showToast(R.string.multi_video_count_warning);
						}
					}
					/* 设置新状态 */
					adapter.setSelected(position, !selected);
				} else {
					// A one-camera list is the single-camera case of the multi-camera video
					// launch.
					ArrayList<CameraNode> nodeList = new ArrayList<>();
					nodeList.add(cam);
					gotoVideoView(nodeList);
				}
			}
		}

		@Override
		public void subscribeButtonClicked(int cameraPos, int position, boolean isSubscribe) {
			Log.d(TAG, "subscribeButtonClicked");
			listView.resetSwipeItem();
			if (isSubscribe) {
				showProgressView(R.string.subscribe_removing, true);
				SubscribeService.getInstance().removeSubscribe(cameraList.get(cameraPos));
			} else {
				showProgressView(R.string.subscribe_adding, true);
				SubscribeService.getInstance().addSubscribe(cameraList.get(cameraPos));
			}
		}

		@Override
		public void groupNodeClicked(int groupPos, int position) {
			GroupNode newGroup = groupList.get(groupPos);
			if(!multiSelectMode) {
				Bundle bundle = new Bundle();
				// Child pages always open as node sites. gotoNewSiteAndCamera adds the current
				// multi-select flag, but not the show-all flag, so the select-all button stays
				// hidden there.
				bundle.putInt(VideoSiteFragment.Bundle_Key_siteType, VideoSiteFragment.VideoSite_Type_Node);
				bundle.putString("title", newGroup.name);
				bundle.putString("groupId", newGroup.id);
				bundle.putString("groupName", newGroup.name);
				gotoNewSiteAndCamera(bundle);
			} else {
				// The title follows the new group, because mListViewRunnable sets it from
				// groupNode once the fetch completes.
				groupNode = newGroup;
				refetchCameraList();
			}
		}

		@Override
		public void cameraLongPressed(int cameraPos, int position) {
		}
	};

	private NetWorkCallback netWorkCallback = new NetWorkCallback() {
		@Override
		public void groupNodeListReady(ArrayList<GroupNode> groupList, boolean timeout) {
		}

		@Override
		public void groupCameraListReady(GroupNode gNode, ArrayList<CameraNode> camList, ArrayList<GroupNode> groupList,
				boolean timeout) {
			if (timeout) {
				showToast(R.string.sub_camera_timeout);
			} else {
				cameraList = camList;
				SiteAndCameraActivity.this.groupList = groupList;
			}
			refGroupOrCameraList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_videosite);
		setLeftActionShow(true);
		mData = getIntent().getExtras();
		multiSelectMode = mData.getBoolean(Bundle_Key_multi_select, false);
		// The select-all flag is read from the extras only, and gotoNewSiteAndCamera never adds
		// it, so child pages leave it false.
		allSelectedBtnShow = mData.getBoolean(Bundle_Key_all_select_show, false);

		allSelectBtn = (CheckBox) findViewById(R.id.allSelectBtn);
		allSelectBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Read once: unticking a refused camera below also unticks this button.
				boolean checked = allSelectBtn.isChecked();
				Log.d(TAG, "allSelectBtn:" + checked);
				adapter.setAllSelected(checked);
				// Only online cameras are ticked by select-all; the adapter unticks offline ones, so
				// they leave the selection too. Each refused add is unticked again and shows the
				// count warning again, so a full selection can toast more than once.
				for (int i = 0; i < cameraList.size(); i++) {
					CameraNode cam = cameraList.get(i);
					if (cam.isOnline()) {
						if (checked) {
							if (!SettingService.getInstance().addSelectedCameraTemp(cam)) {
								adapter.setSelected(cam, false);
								showToast(R.string.multi_video_count_warning);
							}
						} else {
							SettingService.getInstance().removeSelectedCameraTemp(cam);
						}
					} else {
						SettingService.getInstance().removeSelectedCameraTemp(cam);
					}
				}
			}
		});

		/* 多选模式下，设置左边按钮为取消 */
		if (multiSelectMode) {
			setLeftActionText(R.string.cancel);

			if (allSelectedBtnShow)
				allSelectBtn.setVisibility(View.VISIBLE);
		}

		progressView = findViewById(R.id.progress);
		// Stays visible until the first list is attached by mListViewRunnable.
		showProgressView(R.string.loading_text, true);

		if (cloudServer == null) {
			cloudServer = CloudServer.getInstance();
		}

		// The list view is set up before groupNode exists; it needs only the multi-select flag.
		initListView();

		if (mData != null && cloudServer != null) {
			siteType = mData.getInt(VideoSiteFragment.Bundle_Key_siteType, VideoSiteFragment.VideoSite_Type_Node);
			String id = mData.getString("groupId");
			String name = mData.getString("groupName");
			groupNode = new GroupNode(id, name);

			// The snapshot and subscription callbacks are registered only on this branch;
			// onDestroy removes both.
			CameraPicturesService.getInstance().addCameraSnapshotCallback(snapshotCallback);
			initCameraFilterView();

			/* 添加订阅修改回调 */
			SubscribeService.getInstance().addSubscribeChangedCallback(subscribeChangedCallback);
		}
	}

	/**
	 * Needs filterAdapter, which initCameraFilterView creates in onCreate. It checks the filter
	 * row that matches the stored filter type, shows the loading view and starts an asynchronous
	 * fetch of groupNode.
	 */
	private void refetchCameraList() {
		filterAdapter.setChecked(SettingService.getInstance().getCameraListFilterType().ordinal());
		showProgressView(R.string.loading_text, true);
		cloudServer.getGroupCameraList(groupNode, netWorkCallback);
	}

	private void refGroupOrCameraList() {
		/* 设置每个摄像头的订阅状态 */
		if (!multiSelectMode) {
			for (int i = 0; i < cameraList.size(); i++) {
				final String devChnId = cameraList.get(i).getDevChnIdAndGroupId();
				cameraList.get(i).setSubscribe(SubscribeService.getInstance().isSubscribe(devChnId));
			}
		} else {
			for (int i = 0; i < cameraList.size(); i++) {
				final String devChnId = cameraList.get(i).devChnId;
				cameraList.get(i).setSubscribe(SettingService.getInstance().isSelectedCamera(devChnId));
			}
		}

		// A new adapter is built on every call, so it always reflects the current lists, flags and
		// filter setting.
		adapter = new GroupOrCameraListAdapter(this, groupList, cameraList, true, multiSelectMode);
		if (multiSelectMode) {
			adapter.makeSubscribeStatus2Selected();
			if (allSelectedBtnShow) {
				// Keeps the select-all box in step when single taps select or clear every row.
				adapter.setItemStateChanged(new ItemStateChanged() {
					@Override
					public void allItemSelectedChanged(boolean allSelected) {
						Log.d(TAG, "allItemSelectedChanged:" + allSelected);
						allSelectBtn.setChecked(allSelected);
					}
				});
			}
		}
		adapter.setCheckedEnable(multiSelectMode, false);
		adapter.setItemButtonClicked(itemButtonClicked);

		// The adapter is attached through the handler, so the views are touched only on the UI
		// thread.
		mListViewHandler.post(mListViewRunnable);
	}

	/**
	 * Builds the filter panel. Tapping a filter row stores the new filter only when it differs
	 * from the current one, then always toggles the panel. A right fling or right scroll on the
	 * container also toggles the panel.
	 */
	private void initCameraFilterView() {
		filterViewContainer = findViewById(R.id.filterViewContainer);
		filterView = findViewById(R.id.filterView);
		nodeListView = findViewById(R.id.nodeListView);
		filterListView = (ListView) findViewById(R.id.filterListView);
		filterAdapter = new ListViewAdapter(this, new CameraFilterListClicked() {
			@Override
			public void itemClicked(int item) {
				// Tapping the already checked row just closes the panel and triggers no rebuild.
				if (filterAdapter.getSelected() != item) {
					filterAdapter.setChecked(item);
					// The item index doubles as the enum ordinal, so the order of filterType and
					// filterTypeStringRes must match CAMERA_LIST_FILTER_TYPE.values().
					SettingService.getInstance().setCameraListFilterType(CAMERA_LIST_FILTER_TYPE.values()[item]);
					cameraFilterChanged = true;
				}
				showOrHideCameraFilterView();
			}
		});
		filterListView.setAdapter(filterAdapter);
		filterAdapter.setChecked(SettingService.getInstance().getCameraListFilterType().ordinal());

		MyGestureListener myGestureListener = new MyGestureListener(this, new GestureTypeCallback() {
			@Override
			public void touchBegin() {
			}

			@Override
			public void flingType(GestureType type, Point endPoint, float velocityX) {
				if (type == GestureType.Fling_Right) {
					showOrHideCameraFilterView();
				}
			}

			@Override
			public void scrollType(GestureType type, Point point, float distanceX) {
				if (type == GestureType.Scroll_Right) {
					showOrHideCameraFilterView();
				}
			}

			@Override
			public void zoomType(GestureType type, Point move, float scale) {
			}

			@Override
			public void touchFinished() {
			}
		});
		filterViewContainer.setOnTouchListener(myGestureListener);
	}

	private void showOrHideCameraFilterView() {
		// Open or closed is read from the list's offset, not from a flag: any whole-pixel shift of
		// the list counts as open. The int cast truncates, so an offset under one pixel counts as
		// closed.
		boolean isShowing = (int) nodeListView.getTranslationX() != 0;

		final int duration = 200, item_width_260 = (int) getResources().getDimension(R.dimen.item_width_260), screen_width = nodeListView
				.getWidth();
		ObjectAnimator nodeListViewOA = ObjectAnimator.ofFloat(nodeListView, "translationX", 0f);
		ObjectAnimator filterViewOA = ObjectAnimator.ofFloat(filterView, "translationX", 0f);
		// Example with a 1080 px width and a 520 px item_width_260: opening slides the list to
		// -520 and the panel from 1080 to 560. Closing slides the list back to 0 and the panel
		// back to 1080.
		if (isShowing) {
			sliderViewShow(false, duration);
			filterViewOA.setFloatValues(screen_width);
		} else {
			filterViewContainer.setVisibility(View.VISIBLE);
			sliderViewShow(true, duration);

			// Placing the panel off-screen first makes it slide in from the right edge, not from
			// where it last stopped.
			filterView.setTranslationX(screen_width);
			nodeListViewOA.setFloatValues(-item_width_260);
			filterViewOA.setFloatValues(screen_width - item_width_260);
		}
		nodeListViewOA.setDuration(duration);
		filterViewOA.setDuration(duration);
		nodeListViewOA.start();
		filterViewOA.start();
		nodeListViewOA.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// Re-checked when the animation ends, so the container is hidden and the list
				// rebuilt only once the list is back at zero.
				boolean isShowing = (int) nodeListView.getTranslationX() != 0;
				if (!isShowing) {
					filterViewContainer.setVisibility(View.GONE);

					if (cameraFilterChanged) {
						refGroupOrCameraList();
						cameraFilterChanged = false;
					}
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}

	/**
	 * Touching a sidebar letter jumps to the adapter section for its first character; -1 means no
	 * section, and the list stays where it is.
	 */
	private void initListView() {
		listView = (SwipeListView) findViewById(R.id.listView);
		listView.setSwipEnable(!multiSelectMode); /* 多选的情况下，侧滑不可用 */

		SideBar sideBar = (SideBar) findViewById(R.id.sideBar);
		TextView dialog = (TextView) findViewById(R.id.sidebar_pop);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				int position = adapter.getPositionForSection(s.charAt(0));

				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
	}

	/**
	 * Splits the cameras into three index-aligned lists of device ids, channel ids and names. An
	 * empty list returns without opening anything.
	 */
	private void gotoVideoView(List<CameraNode> cameras) {
		int count = cameras.size();
		if (count == 0)
			return;

		ArrayList<String> devIds = new ArrayList<>();
		ArrayList<String> chnIds = new ArrayList<>();
		ArrayList<String> camNames = new ArrayList<>();

		for (int i = 0; i < count; i++) {
			devIds.add(cameras.get(i).devId);
			chnIds.add(cameras.get(i).chnId);
			camNames.add(cameras.get(i).camName);
		}

		gotoVideoView(devIds, chnIds, camNames);
	}

	/**
	 * Child pages inherit the multi-select mode, so a selection can span nested groups.
	 */
	private void gotoNewSiteAndCamera(Bundle bundle) {
		bundle.putBoolean(Bundle_Key_multi_select, multiSelectMode);

		Intent intent = new Intent(this, SiteAndCameraActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		CameraPicturesService.getInstance().removeCameraSnapshotCallback(snapshotCallback);
		SubscribeService.getInstance().removeSubscribeChangedCallback(subscribeChangedCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refetchCameraList();
	}

	/**
	 * Posted to the progress view so it runs on the UI thread from any caller; the text is set
	 * even when hiding.
	 */
	public void showProgressView(final int resId, final boolean show) {
		progressView.post(new Runnable() {
			@Override
			public void run() {
				((TextView) progressView.findViewById(R.id.progressText)).setText(resId);
				progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	public interface CameraFilterListClicked {
		/**
		 * The row index passed here is also the ordinal of CAMERA_LIST_FILTER_TYPE.
		 */
		void itemClicked(int position);
	}

	class ListViewAdapter extends BaseAdapter {
		/**
		 * -1 until setChecked is called, and no row is marked while it stays -1.
		 */
		private int selectedIndex = -1;

		private Context context;

		@Override
		public int getCount() {
			return filterType.length;
		}

		@Override
		public Object getItem(int position) {
			return filterType[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		CameraFilterListClicked listClicked = null;

		public int getSelected() {
			return selectedIndex;
		}

		public boolean getChecked(int position) {
			return position == selectedIndex;
		}

		public void setChecked(int position) {
			selectedIndex = position;
			notifyDataSetChanged();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		public ListViewAdapter(Context context, CameraFilterListClicked listClicked) {
			this.context = context;
			this.listClicked = listClicked;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The label comes from filterTypeStringRes at the same index as filterType.
			String string = getResources().getString(filterTypeStringRes[position]);

			LayoutInflater mInflater = LayoutInflater.from(context);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_camera_filter, null);

				holder = new ViewHolder();
				holder.cb = convertView.findViewById(R.id.item_cb);
				holder.tvName = (TextView) convertView.findViewById(R.id.item_tv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Set on every bind, so a recycled row reports the position it shows now.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listClicked != null) {
						listClicked.itemClicked(position);
					}
				}
			});
			holder.tvName.setText(string);

			// The checked row shows its text enabled and its mark visible. Other rows use
			// INVISIBLE, which keeps the mark's space so labels stay aligned.
			holder.tvName.setEnabled(selectedIndex == position);
			holder.cb.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}

		class ViewHolder {
			View cb;
			TextView tvName;
		}

	}

}
