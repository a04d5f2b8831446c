/*
 * Shows the root list of video-site groups fetched from CloudServer and opens further screens from
 * it. When the fragment starts as a root site, onStart asks CloudServer for the group list.
 * netWorkCallback marks each returned node as root, wraps the list in a GroupOrCameraListAdapter
 * and posts mListViewRunnable, which attaches the adapter and hides the progress view. Tapping a
 * group packs its id and name into a Bundle for SiteAndCameraActivity, and the action-bar search
 * item opens CameraSearchActivity. Two buttons open MultiVideoSelectActivity, and the SideBar
 * jumps the list to the first entry for a touched letter once an adapter exists.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.util.GroupOrCameraListAdapter;
import com.sydarex.util.SideBar;

import java.util.ArrayList;

public class VideoSiteFragment extends IndependentFragment 
{
	private static final String TAG = "VideoSiteFragment";
	private ListView listView = null;
	private CloudServer cloudServer = null;
	/**
	 * groupNodeListReady replaces this list rather than filling it, so it then refers to the list
	 * CloudServer delivered; groupNodeClicked indexes it by group position.
	 */
	private ArrayList<CloudServer.GroupNode> groupList = new ArrayList<CloudServer.GroupNode>();
	/**
	 * Stays empty here; it is passed to the adapter as the camera part of the list.
	 */
	private ArrayList<CloudServer.CameraNode> cameraList = new ArrayList<CloudServer.CameraNode>();
	private GroupOrCameraListAdapter adapter= null;
	private View progressView = null;

	public static final int VideoSite_Type_Root = 0; // Current site is root site
	public static final int VideoSite_Type_Node = 1; // Current site is a node site
	public static final String Bundle_Key_videoInfo = "videoInfo";
	public static final String Bundle_Key_title = "title";
	public static final String Bundle_Key_needsBackAction = "needsBackAction";
	public static final String Bundle_Key_devIdList = "devIdList";
	public static final String Bundle_Key_chnIdList = "chnIdList";
	public static final String Bundle_Key_nameList = "nameList";
	public static final String Bundle_Key_siteType = "siteType";
	public static final String Bundle_Key_groupId = "groupId";
	public static final String Bundle_Key_groupName = "groupName";
	/**
	 * Read from mData in onCreatedView and checked in onStart; only VideoSite_Type_Root triggers a
	 * load here.
	 */
	private int siteType = VideoSite_Type_Root;

	private View multiVideoBtn = null;

	@Override
	public void onStop() {
		// Undoes what onStart set up, so the search icon and its callback do not outlive the
		// fragment's visible period.
		mActivity.setRightActionShow(false);
		mActivity.setActionItemClickedCallback(null);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		mActivity.setRightActionIcon(R.drawable.actionbar_search_button);
		mActivity.setRightActionShow(true);
		mActivity.setActionItemClickedCallback(actionItemClickedCallback);
		// cloudServer is assigned only in onCreatedView, so that must have run before this call.
		// The request repeats on every start, and each reply rebuilds the adapter.
		if (siteType == VideoSite_Type_Root)
		{
			cloudServer.getGroupNodeList(netWorkCallback );
		}
	}


	public VideoSiteFragment()
	{
		mNeedsBackAction = false;
		mViewInit = new ViewInit(){

		@Override
		public int fragmentResource()
		{

			return R.layout.fragment_videosite;
		}

		@Override
		public String titleResource()
		{
			String title;
			// Bundle.getString returns null when the key is absent, so a bundle without a title
			// gives a null title rather than the default one.
			if (mData != null)
			{
				title = mData.getString(Bundle_Key_title);
			}
			else
			{
				title = getString(R.string.title_activity_video);
			}
			return title;
		}

		@Override
		public void onCreatedView() {
			progressView = mRootView.findViewById(R.id.progress);
			progressView.setVisibility(View.VISIBLE);

			multiVideoBtn = mRootView.findViewById(R.id.multiVideoBtn);
			multiVideoBtn.setVisibility(View.VISIBLE);
			multiVideoBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(mActivity, MultiVideoSelectActivity.class);
					Bundle bundle = new Bundle();
					// Puts the shout type under a literal key with the value 1, whereas the shout
					// button below uses MultiVideoSelectActivity's constants.
					bundle.putInt("video_shout_type", 1);
					intent.putExtras(bundle);     
					mActivity.startActivity(intent);
				}
				
			});
			// The same screen chooses the cameras to shout to.
			View shoutBtn = mRootView.findViewById(R.id.shoutBtn);
			shoutBtn.setVisibility(View.VISIBLE);
			shoutBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mActivity.startActivity(new Intent(mActivity, MultiVideoSelectActivity.class)
							.putExtra(MultiVideoSelectActivity.Bundle_Key_video_shout, MultiVideoSelectActivity.Shout_select_type));
				}
			});
			
			
			// Fetched lazily, so a cloudServer that is already set is kept.
			if (cloudServer == null)
			{
				cloudServer = CloudServer.getInstance();
			}
			initListView();
			if (mData != null)
			{
				if (cloudServer != null)
				{
					// The site type and back-action flag are read only when CloudServer is
					// available; otherwise the defaults (root, no back action) stay.
					// mNeedsBackAction keeps the constructor's false unless the bundle holds the
					// key.
					siteType = mData.getInt(Bundle_Key_siteType, VideoSite_Type_Root);
					if (mData.containsKey(Bundle_Key_needsBackAction))
					{
						mNeedsBackAction = mData.getBoolean(Bundle_Key_needsBackAction);
					}
				}
			}

		}


		@Override
		public void onReCreatedView() {

		}

		};

	}

	private BaseActivity.ActionItemClickedCallback actionItemClickedCallback = new BaseActivity.ActionItemClickedCallback() 
	{

		@Override
		public boolean rightActionClicked() 
		{
			Intent intent = new Intent(mActivity, CameraSearchActivity.class);
			mActivity.startActivity(intent);

			return true;
		}
	};

    private void initListView()
    {
    	listView = (ListView)mRootView.findViewById(R.id.listView);
    	  SideBar sideBar = (SideBar) mRootView.findViewById(R.id.sideBar);
    	  TextView dialog = (TextView) mRootView.findViewById(R.id.sidebar_pop);
    	  sideBar.setTextView(dialog);    	  
    	  sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
    			
    			@Override
    			public void onTouchingLetterChanged(String s) {
    				// The list may not be loaded yet
    				if (adapter == null) {
    					return;
    				}
    				// Uses the first character of the touched letter, so s must be non-empty; -1
    				// means no entry starts with that section, and the list stays where it is.
    				int position=adapter.getPositionForSection(s.charAt(0));
    				if(position!=-1){
    					listView.setSelection(position);
    				}
    			}
    		});
    }

	GroupOrCameraListAdapter.ItemButtonClicked itemButtonClicked = new GroupOrCameraListAdapter.ItemButtonClicked() {

		@Override
		public void cameraLongPressed(int groupPos, int itemPos) {
			
			
		}

		@Override
		public void groupNodeClicked(int groupPos, int itemPos) 
		{
			// itemPos is not used: the group position alone selects the node from groupList.
			CloudServer.GroupNode node = groupList.get(groupPos);
			Bundle bundle = new Bundle();
			// The target screen is told it is a node site, and the group's name serves both as its
			// title and as the group name.
			bundle.putInt(Bundle_Key_siteType, VideoSite_Type_Node);
			bundle.putString(Bundle_Key_title, node.name);
			bundle.putString(Bundle_Key_groupId, node.id);
			bundle.putString(Bundle_Key_groupName, node.name);
			gotoNewSiteAndCamera(bundle);
		}

		@Override
		public void recordButtonClicked(int groupPos, int itemPos)
		{
		}

		@Override
		public void liveButtonClicked(int groupPos, int itemPos)
		{

		}

		@Override
		public void subscribeButtonClicked(int groupPos, int itemPos,
				boolean isUnsubscribe)
		{

			
		}
		

	};

  	// Handy main view update handler
	private Handler mListViewHandler = new Handler();
	// Called on main thread
	private Runnable mListViewRunnable = new Runnable() {
		public void run() {
			// Both checks matter because the reply may arrive before the list view exists; when
			// either is null nothing happens and the progress view stays visible.
			if (adapter != null && listView != null)
			{
				listView.setAdapter(adapter);
				progressView.setVisibility(View.GONE);
			}
		}
	};

	private CloudServer.NetWorkCallback netWorkCallback = new CloudServer.NetWorkCallback() {

		@Override
		public void groupCameraListReady(CloudServer.GroupNode gNode,
				ArrayList<CloudServer.CameraNode> cameraList,
				ArrayList<CloudServer.GroupNode> groupNodeList, boolean isTimeOut)
		{


		}

		@Override
		public void groupNodeListReady(ArrayList<CloudServer.GroupNode> groupNodeList, boolean isTimeout)
		{
			// On timeout only a toast is shown: the adapter is not rebuilt and the progress view
			// stays until a later start succeeds.
			if (isTimeout)
			{
				showToast(R.string.root_group_timeout);
			}
			else
			{
				for(int i = 0; i < groupNodeList.size(); i++)
				{
					CloudServer.GroupNode gNode = groupNodeList.get(i);
					// Every delivered node is flagged as root before the adapter sees it.
					gNode.setRootNode(true);
				}

				groupList = groupNodeList;
				adapter = new GroupOrCameraListAdapter(mActivity, groupList, cameraList, true, false);
				adapter.setItemButtonClicked(itemButtonClicked);
				// The Handler took the Looper that was current when the fragment was created, so
				// setAdapter runs on that thread rather than on whichever thread delivers this
				// callback.
				mListViewHandler.post(mListViewRunnable);
			}

		}
	};
	
	private void gotoNewSiteAndCamera(Bundle bundle)
	{
		Intent intent = new Intent(mActivity, SiteAndCameraActivity.class);
		intent.putExtras(bundle);
		mActivity.startActivity(intent);
	}

}
