/*
 * Shows two camera lists, one for cameras that heard the shout and one for those that did not,
 * switched by a pair of check boxes that act as tabs. Each list has its own letter side bar for
 * jumping to a section, and both side bars share one popup label. refShowText posts a single
 * runnable that sets the count labels, the empty placeholders and both adapters from the current
 * contents of the camera lists. The side bar handlers depend on the adapters that this runnable
 * creates.
 */
package com.sydarex;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.util.GroupOrCameraListAdapter;
import com.sydarex.util.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ShoutListActivity extends BaseActivity {
	private static final String TAG = "ShoutListActivity";
	
	private CheckBox btnShoutHear = null;
	private CheckBox btnShoutNotHear = null;
	private TextView sidebar_pop = null;
	
	private ListView listViewHear = null;
	private GroupOrCameraListAdapter adapterHear = null;
	private ListView listViewNotHear = null;
	private GroupOrCameraListAdapter adapterNotHear = null;
	private SideBar sideBarHear = null;
	private SideBar sideBarNotHear = null;
	
	private View nodeListViewHear = null;
	private View nodeListViewNotHear = null;
	
	private View nodeListViewHearNone = null;
	private View nodeListViewNotHearNone = null;

	private TextView btnShoutHearText = null;
	private TextView btnShoutNotHearText = null;
	
	/**
	 * The lists start empty; their sizes at the time the posted runnable runs decide the counts
	 * and placeholders shown.
	 */
	private List<CloudServer.GroupNode> groupList = new ArrayList<CloudServer.GroupNode>();
	private List<CloudServer.CameraNode> cameraListHear = new ArrayList<CloudServer.CameraNode>();
	private List<CloudServer.CameraNode> cameraListNotHear = new ArrayList<CloudServer.CameraNode>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shout_list);
	
		setLeftActionShow(true);
		setActivityTitle(R.string.camera_shout_list);
		
		init();
	}
	
	private void init()
	{
		nodeListViewHear = findViewById(R.id.nodeListViewHear);
		nodeListViewNotHear = findViewById(R.id.nodeListViewNotHear);
		
		nodeListViewHearNone = findViewById(R.id.nodeListViewHearNone);
		nodeListViewNotHearNone = findViewById(R.id.nodeListViewNotHearNone);
		
		listViewHear = (ListView)findViewById(R.id.listViewHear);
		listViewNotHear = (ListView)findViewById(R.id.listViewNotHear);
		
		sideBarHear = (SideBar) findViewById(R.id.sideBarHear);
		sideBarNotHear = (SideBar) findViewById(R.id.sideBarNotHear);
		
		btnShoutHear = (CheckBox)findViewById(R.id.btnShoutHear);
		btnShoutNotHear =  (CheckBox)findViewById(R.id.btnShoutNotHear);
		
		btnShoutHear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showHearListView(true);
				
			}
		});
		
		btnShoutNotHear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showHearListView(false);
			}
		});
		
		btnShoutHearText = (TextView)findViewById(R.id.btnShoutHearText);
		btnShoutNotHearText = (TextView)findViewById(R.id.btnShoutNotHearText);
		
		sidebar_pop = (TextView)findViewById(R.id.sidebar_pop);
		// Both side bars write their current letter into the same popup view.
		sideBarHear.setTextView(sidebar_pop);
		sideBarHear.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener(){

			@Override
			public void onTouchingLetterChanged(String letter) {
				// adapterHear is assigned only inside the runnable posted by refShowText, so this
				// handler needs that runnable to have run. A result of -1 means no section matches
				// the letter and the list is left where it is.
				int position = adapterHear.getPositionForSection(letter.charAt(0));
				if (position != -1) {
					listViewHear.setSelection(position);
				}
			}
		});
		sideBarNotHear.setTextView(sidebar_pop);
		sideBarNotHear.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener(){

			@Override
			public void onTouchingLetterChanged(String letter) {
				// Same rule as for the heard list, using adapterNotHear and its list view.
				int position = adapterNotHear.getPositionForSection(letter.charAt(0));
				if (position != -1) {
					listViewNotHear.setSelection(position);
				}
			}
		});
		
		//显示文字
		refShowText();
	}
	
	/**
	 * Sets both check boxes explicitly so they behave as an exclusive pair; a click toggles the
	 * clicked box, and resetting it here keeps the chosen tab checked even when the click had
	 * unchecked it. The enabled state of each label follows its check box.
	 */
	private void showHearListView(boolean show)
	{
		if(show) //显示听到的列表
		{
			nodeListViewHear.setVisibility(View.VISIBLE);
			nodeListViewNotHear.setVisibility(View.GONE);
			btnShoutHear.setChecked(true);
			btnShoutNotHear.setChecked(false);
			
			btnShoutHearText.setEnabled(true);
			btnShoutNotHearText.setEnabled(false);
		}
		else 
		{
			nodeListViewHear.setVisibility(View.GONE);
			nodeListViewNotHear.setVisibility(View.VISIBLE);
			btnShoutHear.setChecked(false);
			btnShoutNotHear.setChecked(true);
			
			btnShoutHearText.setEnabled(false);
			btnShoutNotHearText.setEnabled(true);
		}
	}
	
	private Handler handler = new Handler();
	private void refShowText()
	{
		handler.post(new Runnable() {  
			@Override
			public void run() {
				// 显示文字
				int hearSum = cameraListHear.size();
				String hearFormat = getString(R.string.camera_shout_hear_text);
				btnShoutHearText.setText(String.format(hearFormat, hearSum));
				
				if(hearSum == 0)
				{
					nodeListViewHearNone.setVisibility(View.VISIBLE);
				}
				else
				{
					nodeListViewHearNone.setVisibility(View.GONE);
				}
				
				int hearNotSum = cameraListNotHear.size();
				String hearNotFormat = getString(R.string.camera_shout_not_hear_text);
				btnShoutNotHearText.setText(String.format(hearNotFormat,hearNotSum));
				if(hearNotSum == 0)
				{
					nodeListViewNotHearNone.setVisibility(View.VISIBLE);
				}
				else
				{
					nodeListViewNotHearNone.setVisibility(View.GONE);
				}
				
				// New adapters are built on every call rather than updated. Both adapters share
				// groupList and differ only in their camera list.
				adapterHear = new GroupOrCameraListAdapter(ShoutListActivity.this, groupList, cameraListHear,true,true);
				listViewHear.setAdapter(adapterHear);
				adapterNotHear = new GroupOrCameraListAdapter(ShoutListActivity.this, groupList, cameraListNotHear,true,true);
				listViewNotHear.setAdapter(adapterNotHear);
			}
		});
	}
	
    /**
     * Only defers to BaseActivity; pending handler callbacks are not removed here.
     */
    protected void onDestroy()
    {
    	super.onDestroy();
    }
    
    protected void onResume()
    {
    	super.onResume();
    }

}
