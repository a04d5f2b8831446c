/*
 * Hosts the main screen: a FragmentTabHost with five tabs switched by a row of CheckBoxes that act
 * like radio buttons, plus an unread-count badge on the message item. MessageService event
 * callbacks refresh the badge; they are registered in onCreate and removed in onDestroy.
 * onCheckedChanged keeps one box checked and moves the tab host to the matching tag, except that
 * the individual item opens IndividualActivity instead of a tab. Each resume asks SettingService
 * for the user info and prompts a first-time user to change the password, and the back key goes to
 * the current tab's fragment before an exit dialog is offered.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;

import com.sydarex.cloud.CloudServer;
import com.sydarex.individual.IndividualActivity;
import com.sydarex.service.MessageService;
import com.sydarex.service.SettingService;
import com.sydarex.util.AlertDialogCustom;
import com.sydarex.util.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener
{
	
		
	public static final String General_username="username";
	public static final String General_password="password";
	public static final String General_UserInfo="UserInfo";
	public static final String General_isLogin="isLogin";
	public static final String General_ServerInfo="ServerInfo";
	public static final String General_ip="ip";
	public static final String General_port="port";
	public static final String General_cbrp="cbrp";
	public static final String General_Server="server";
	public static final String General_httpport="httpport";

	public static final String General_name="name";
	public static final String General_remote="remote";
	public static final String General_selected="selected";


	private static final String TAG = "MainActivity";
	private FragmentTabHost mHost;
	private String mCurrentTab="";
	private FragmentManager mFragmentManager;
	private BadgeView badge;
	/**
	 * Id of the checked tab box; onCheckedChanged uses it to tell the current box from the boxes
	 * being unchecked.
	 */
	private int currentItemId = 0;
	
    /**
     * Every event change refreshes the badge, since adding, removing or modifying an event can
     * change the unread count.
     */
    MessageService.EventChangedCallback eventChangedCallback = new MessageService.EventChangedCallback()
    {

		@Override
		public void eventAdded(long id) {
			
			updateBadgeView();
		}

		@Override
		public void eventRemoved(long id) {
			
			updateBadgeView();
		}

		@Override
		public void eventModified(long id) {
			
			updateBadgeView();
		}
    };
    
    Handler handler = new Handler(Looper.getMainLooper());
    
    private void updateBadgeView() {
    	// Posted to the main looper because the badge is a view that must be changed on the UI
    	// thread.
    	handler.post(new Runnable() {
			
			@Override
			public void run() {
				int unRead = MessageService.getInstance().unReadCount();
				// Counts above 99 show badge_max_string instead of a number: 120 shows that
				// string, 7 shows "7", and 0 hides the badge.
				if (unRead > 0)
				{
					if (unRead > 99)
					{
						badge.setText(getResources().getString(R.string.badge_max_string));
					}
					else
					{
						badge.setText(String.valueOf(unRead));
					}
					badge.show();
				}
				else
				{
					badge.hide();
				}
			}
		});
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mFragmentManager = getSupportFragmentManager();
		mHost = (FragmentTabHost) findViewById(R.id.tabhost);
		mHost.setup(this, mFragmentManager, android.R.id.tabcontent);
		
		messageRadio = findViewById(R.id.item_message);
		// The badge is drawn on the message item, the same view that is later used to post the
		// first-login dialog.
		badge = new BadgeView(this, messageRadio);
		badge.setBadgeMargin((int)getResources().getDimension(R.dimen.margin_h_11), (int)getResources().getDimension(R.dimen.margin_v_2));
		
		updateBadgeView();
		// Registered after the first badge update and removed again in onDestroy.
		MessageService.getInstance().addEventCallback(eventChangedCallback);
		
		initRadios();
		setupTabs();
		Intent intent = getIntent();
		// A bundle with MESSAGE_INFO true opens the message tab on start. This runs after
		// initRadios and setupTabs, because both the tab list and the tabs must exist first.
		Bundle bundle = intent.getBundleExtra("com.welvelix.washi.EXTRA_MESSAGE");
		if(bundle != null && !bundle.isEmpty()) {
			boolean isInfo = bundle.getBoolean("MESSAGE_INFO", false);
			if(isInfo) {
				// The listener is called directly with isChecked true, which takes the same path
				// as a tap on the message item.
				onCheckedChanged((CompoundButton) findViewById(R.id.item_message), true);
			}
		}
		
		//check whether a new app version is available
		SettingService.getInstance().newAppVersionCheck(new SettingService.NewAppVersionCallback() {
			
			@Override
			public void hasNewVersion(CloudServer.AppVersion appVersion) {
				showNewAppVersionDialog();
			}
		});
	}

	private View messageRadio = null;
	/** True while the first-login dialog is shown; only the main looper reads and sets it. */
	private boolean changePasswordAsked = false;

	/**
	 * 提示首次登录的用户修改密码
	 */
	private void showChangePasswordDialog() {
		messageRadio.post(new Runnable() {
			@Override
			public void run() {
				// A request made while the dialog is already open returns early; either button
				// clears the flag, so a later resume can ask again.
				if (changePasswordAsked) {
					return;
				}
				changePasswordAsked = true;
				AlertDialogCustom alertDlg = new AlertDialogCustom(MainActivity.this, new AlertDialogCustom.AlertDialogButtonClicked() {

					@Override
					public void canceled() {
						changePasswordAsked = false;
					}

					@Override
					public void confirmed() {
						changePasswordAsked = false;
						gotoChangePasswordView();
					}
				});
				alertDlg.setConfirmTextColor(getResources().getColor(R.color.alert_confirm_color_black));
				alertDlg.setButtonText(getString(R.string.cancel), getString(R.string.ensure));
				alertDlg.setOneButtonModel();
				String body = getString(R.string.user_first_login_warning);
				alertDlg.setBody(body);
				alertDlg.show();
			}
		});
	}

    private void gotoChangePasswordView() {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
	    startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// getUserInfo may return cached info right away and also call back later. Both paths can
		// ask for the first-login dialog; it is shown once until the user answers it.
		CloudServer.UserInfo userInfo = SettingService.getInstance().getUserInfo(new CloudServer.UserInfoCallback() {
			
			@Override
			public void userInfo(CloudServer.UserInfo userInfo, boolean timeout) {
				// A timed-out fetch shows nothing, though the cached check below may still have
				// shown the dialog.
				if (timeout) {
					return ;
				} else {
					if (userInfo.isFirstLogin()) {
						showChangePasswordDialog();
					}
				}
			}
		});
		if (userInfo != null && userInfo.isFirstLogin()) {
			showChangePasswordDialog();
		} 
	}

	private void setupTabs()
	{
		// These tag strings must match the ones that onCheckedChanged and handleBackKey use to
		// switch tabs and find the fragment.
		TabHost.TabSpec tabSpec = mHost.newTabSpec("video_tab")
				.setIndicator(getString(R.string.title_activity_video));
		TabHost.TabSpec tabSpec2 = mHost.newTabSpec("message_tab")
				.setIndicator(getString(R.string.title_activity_message));
		TabHost.TabSpec tabSpec3 = mHost.newTabSpec("individual_tab")
				.setIndicator(getString(R.string.title_activity_individual));
		TabHost.TabSpec tabSpec4 = mHost.newTabSpec("subscribe_tab")
				.setIndicator(getString(R.string.title_activity_subscribe));
		TabHost.TabSpec tabSpec5 = mHost.newTabSpec("userInfo_tab")
				.setIndicator(getString(R.string.title_activity_personal));

		mHost.addTab(tabSpec, MainVideoFragment.class, null);
		mHost.addTab(tabSpec2, MainMessageFragment.class, null);
		mHost.addTab(tabSpec3, IndividualActivity.class, null);
		mHost.addTab(tabSpec4, MainSubscribeFragment.class, null);
		mHost.addTab(tabSpec5, MainPersonalFragment.class, null);

	}

	/**
	 * The five tab boxes in bar order, filled by initRadios; onCheckedChanged unchecks all but the
	 * current one.
	 */
	private List<CheckBox> tabItemList = new ArrayList<CheckBox>();
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			switch(buttonView.getId()) {
			case R.id.item_video:
				mCurrentTab = "video_tab";
				break;
			case R.id.item_message:
				mCurrentTab = "message_tab";
				break;
			case R.id.item_individual:
				mCurrentTab = "individual_tab";
				break;
			case R.id.item_subscribe:
				mCurrentTab = "subscribe_tab";
				break;
			case R.id.item_personal:
				mCurrentTab = "userInfo_tab";
				break;
			}
			
			if(mCurrentTab.equals("individual_tab")) {
				// The individual item is unchecked again after starting its activity, so the
				// current tab stays checked and current, and the item can be tapped again.
				mCurrentTab = mHost.getCurrentTabTag();
				buttonView.setChecked(false);
				Intent intent = new Intent(MainActivity.this, IndividualActivity.class);
				startActivity(intent);
			} else {
				// currentItemId is updated before the other boxes are unchecked, so the events
				// they fire reach the else branch and are ignored there.
				currentItemId = buttonView.getId();
				buttonView.setChecked(true);
				mHost.setCurrentTabByTag(mCurrentTab);
				for(int i = 0; i < tabItemList.size(); i++) {
					if(tabItemList.get(i).getId() != currentItemId) {
						tabItemList.get(i).setChecked(false);
					}
				}	
			}
			
		} else {
			// Unchecking the current box by tapping it again is undone, so the bar keeps a checked
			// box; other boxes being unchecked are left alone.
			if(currentItemId == buttonView.getId()) {
				buttonView.setChecked(true);
			}
		}
	}
	
	private void initRadios() {
		CheckBox video = (CheckBox)findViewById(R.id.item_video);
		video.setOnCheckedChangeListener(this);
		video.setChecked(true);
		tabItemList.add(video);
		tabItemList.add((CheckBox)findViewById(R.id.item_message));
		tabItemList.add((CheckBox)findViewById(R.id.item_individual));
		tabItemList.add((CheckBox)findViewById(R.id.item_subscribe));
		tabItemList.add((CheckBox)findViewById(R.id.item_personal));
		for(int i = 0; i < tabItemList.size(); i++) {
			CheckBox checkBox = tabItemList.get(i);
			checkBox.setOnCheckedChangeListener(this);
		}
		
		// The current tab and checked id start on video, matching the box checked above.
		mCurrentTab = "video_tab";
		currentItemId = R.id.item_video;
	}
	
	@Override
	public boolean handleBackKey() {
		// Returns false to leave back handling to the caller when this activity is not the task
		// root.
		if(!this.isTaskRoot()) {
			return false;
		}
		if(mCurrentTab.equals("individual_tab"))
		{
			showExitDlg();
		} else {
			// The fragment is found by the current tab's tag, and if it does not consume the back
			// key the exit dialog is shown; returning true marks the key as handled here.
			BaseFragment f = (BaseFragment)mFragmentManager.findFragmentByTag(mCurrentTab);
			boolean handle = f.handleKeyBack();
			if( !handle) {
				showExitDlg();
			}
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Unregisters the callback added in onCreate, so MessageService stops calling into this
		// finished activity.
		MessageService.getInstance().removeEventCallback(eventChangedCallback);
	}
}
