/*
 * Builds each screen's shared title bar in onCreate. It inflates a custom view with a left action,
 * a title and a right action, installs it as the action bar's custom view and keeps references, so
 * subclasses can change text, icons, colours and visibility. The Back key and taps on the left
 * action both go through onBackPressed, where a subclass may consume Back. While the activity is
 * resumed it is registered with CloudModule, and kick-out events reach overridable hooks. The
 * navigation helpers check the user's right through SettingService before starting the live video
 * or playback screens.
 */
package com.sydarex;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydarex.cloud.CloudModule;
import com.sydarex.cloud.CloudServer;
import com.sydarex.cloud.CloudStructs;
import com.sydarex.service.ServerSiteService;
import com.sydarex.service.SettingService;
import com.sydarex.util.AlertDialogCustom;

import java.util.ArrayList;

/**
 * Base of the app's screens: a custom title bar (left action, title, right action), Back
 * handling, thread-safe toasts, user-right checks, kick-out hooks and the common navigation to
 * live video and playback.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Set through setActionItemClickedCallback; while none is set, taps on the right action do
	 * nothing.
	 */
	public interface ActionItemClickedCallback {
		boolean rightActionClicked();
	}

	/**
	 * Assigned in onCreate; every title bar visibility helper uses it directly, so none may be
	 * called before onCreate.
	 */
	protected ActionBar actionBar = null;

	// Own references: BaseLandActivity takes the custom view off the action bar.
	private View actionView = null;
	private TextView titleView = null;
	private View leftAction = null;
	private View leftArrow = null;
	private TextView leftText = null;
	private View rightAction = null;
	private TextView rightText = null;
	private ImageView rightIcon = null;

	private ActionItemClickedCallback actionItemClickedCallback = null;

	/**
	 * Kick-out events arrive on the native callback thread; they are forwarded to the hooks as
	 * they come, and only while this activity is in the foreground.
	 */
	private CloudModule.EventCallback eventCallback = new CloudModule.EventCallback() {
		@Override
		public void cloudKickOut(CloudStructs.KICK_OUT_TYPE type) {
			// The kick-out type is not passed on, so every type leads to the same hook.
			onUserKickOut();
		}

		@Override
		public void talkbackKickOut(int playId, String sOwner) {
			// Only the owner name reaches the hook; the play id is dropped.
			onTalkbackKickOut(sOwner);
		}

		// Report events are ignored at this level.
		@Override
		public void cloudReportEventReceived(CloudStructs.TAR_CHANNEL stTarChn, CloudStructs.EVENT_INFO event) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated without a parent because it becomes the action bar's custom view further down.
		actionView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
		titleView = (TextView)actionView.findViewById(R.id.actionbar_title);
		leftAction = actionView.findViewById(R.id.actionbar_left);
		leftArrow = actionView.findViewById(R.id.actionbar_left_arrow);
		leftText = (TextView)actionView.findViewById(R.id.actionbar_left_text);
		rightAction = actionView.findViewById(R.id.actionbar_right);
		rightText = (TextView)actionView.findViewById(R.id.actionbar_right_text);
		rightIcon = (ImageView)actionView.findViewById(R.id.actionbar_right_icon);

		// The left action goes through leftActionClicked, so a subclass can override the left
		// action without changing the Back key.
		leftAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftActionClicked();
			}
		});
		rightAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(actionItemClickedCallback != null) {
					actionItemClickedCallback.rightActionClicked();
				}
			}
		});

		// The theme must provide an action bar, because the calls below use the result without a
		// check.
		actionBar = getActionBar();
		// The home icon and the default title are switched off, so only the custom view is drawn.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_background)));
		// A fixed height keeps the bar at the top when BaseLandActivity moves it into a FrameLayout.
		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int)getResources().getDimension(R.dimen.actionbar_height)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the removal in onPause. The same callback object is passed both times, so
		// the removal matches this registration.
		CloudModule.getInstance().addEventCallback(eventCallback);
	}

	@Override
	protected void onPause() {
		CloudModule.getInstance().removeEventCallback(eventCallback);
		super.onPause();
	}

	// Back: handleBackKey first; when it returns false, perBackKey and finish.
	@Override
	public void onBackPressed() {
		if(!handleBackKey()) {
			perBackKey();
			finish();
		}
	}

	/**
	 * @return true when the subclass consumed Back itself
	 */
	public boolean handleBackKey() {
		return false;
	}

	/**
	 * Runs just before finish when Back was not consumed; it does nothing by default.
	 */
	protected void perBackKey() {
	}

	public boolean leftActionClicked() {
		// The left action behaves exactly like the Back key, including the handleBackKey check.
		onBackPressed();
		return true;
	}

	/**
	 * Called on the cloud callback thread; the default signs the user out and returns to login.
	 */
	protected void onUserKickOut() {
		// The work moves to the UI thread because it shows a toast, starts an activity and
		// finishes this one.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(R.string.user_kick_out_warning);
				// The pre-login flag is cleared and the user info saved before the settings are
				// wiped and the login screen opens.
				ServerSiteService.getInstance().setPreLogined(false);
				ServerSiteService.getInstance().saveUserInfo();
				SettingService.getInstance().clear();
				Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
				// CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back
				// from the login screen cannot return to a signed-in screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Hook that gets the owner name of a talkback kick-out; it does nothing by default.
	 */
	protected void onTalkbackKickOut(String kickUser) {
	}

	// Title
	public void setActivityTitle(int resId) {
		titleView.setText(resId);
	}

	public void setActivityTitle(String title) {
		titleView.setText(title);
	}

	public void setTitleLayoutCenter(boolean center) {
		// The cast requires the title's parent in actionbar_layout to be a RelativeLayout.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
		if(center) {
			// A rule value of 0 removes that rule, so the centred and the left-aligned placements
			// never mix.
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		else {
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			// Off centre, the title is centred vertically and placed just right of the left
			// action.
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.actionbar_left);
		}
		titleView.setLayoutParams(lp);
	}

	// Left action
	public void setLeftActionShow(boolean show) {
		leftAction.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setLeftActionText(int resId) {
		setLeftActionText(getString(resId));
	}

	public void setLeftActionText(String text) {
		setLeftActionText(text, false);
	}

	/**
	 * @param showArrow keeps the back arrow in front of the text
	 */
	public void setLeftActionText(String text, boolean showArrow) {
		leftText.setText(text);
		leftArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
	}

	// Right action
	public void setRightActionShow(boolean show) {
		rightAction.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setRightActionText(int resId) {
		setRightActionText(getString(resId));
	}

	public void setRightActionText(String text) {
		// Text and icon exclude each other: showing one hides the other.
		rightText.setText(text);
		rightText.setVisibility(View.VISIBLE);
		rightIcon.setVisibility(View.GONE);
	}

	public void setRightActionIcon(int resId) {
		setRightActionIcon(getResources().getDrawable(resId));
	}

	public void setRightActionIcon(Drawable icon) {
		rightIcon.setImageDrawable(icon);
		rightIcon.setVisibility(View.VISIBLE);
		rightText.setVisibility(View.GONE);
	}

	public void setRightActionTextColor(boolean highlight) {
		rightText.setTextColor(getResources().getColor(highlight ? R.color.actionbar_text_highlight : R.color.actionbar_text));
	}

	public void setRightActionEnable(boolean enable) {
		rightAction.setEnabled(enable);
		// Besides blocking clicks, a disabled action is drawn at 40% opacity.
		rightAction.setAlpha(enable ? 1f : 0.4f);
	}

	public void setActionItemClickedCallback(ActionItemClickedCallback callback) {
		actionItemClickedCallback = callback;
	}

	// Title bar visibility
	public void actionBarHide() {
		actionBar.hide();
	}

	public void actionBarShow() {
		actionBar.show();
	}

	public boolean isActionbarShowing() {
		return actionBar.isShowing();
	}

	public void actionBarTransparent() {
		// Both the bar background and the custom view background are cleared, so the content
		// underneath shows through.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		actionView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Dims the title and the left action while a slide-in panel is shown, in step with the panel's
	 * animation; the right action stays as it is.
	 */
	public void sliderViewShow(boolean show, int duration) {
		float alpha = show ? 0.4f : 1f;
		// The animations start on their own. A later call animating the same property replaces the
		// running animation, so quick show and hide calls end at the last value.
		titleView.animate().alpha(alpha).setDuration(duration);
		leftAction.animate().alpha(alpha).setDuration(duration);
	}

	// Safe from any thread.
	public void showToast(int resId) {
		// The string is resolved on the calling thread; only the toast waits for the UI thread.
		showToast(getString(resId));
	}

	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showExitDlg() {
		AlertDialogCustom dialog = new AlertDialogCustom(this, new AlertDialogCustom.AlertDialogButtonClicked() {
			@Override
			public void canceled() {
			}

			@Override
			public void confirmed() {
				// Confirming finishes only this activity.
				finish();
			}
		});
		dialog.setConfirmTextColor(getResources().getColor(R.color.alert_confirm_color_black));
		dialog.setButtonText(getString(R.string.cancel), getString(R.string.confirm));
		dialog.setBody(getString(R.string.exit_app_warning));
		dialog.show();
	}

	/**
	 * May be called from a network thread; the dialog is shown on the UI thread.
	 */
	public void showNewAppVersionDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The version is read when the runnable runs, not when the dialog is requested,
				// and it must be non-null because its fields are read at once.
				final CloudServer.AppVersion appVersion = SettingService.getInstance().getAppVersion();
				AlertDialogCustom dialog = new AlertDialogCustom(BaseActivity.this, new AlertDialogCustom.AlertDialogButtonClicked() {
					@Override
					public void canceled() {
					}

					@Override
					public void confirmed() {
						// Opens the version's url in whatever app handles ACTION_VIEW for it.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appVersion.url));
						startActivity(intent);
					}
				});
				dialog.setConfirmTextColor(getResources().getColor(R.color.alert_confirm_color_green));
				dialog.setButtonText(getString(R.string.cancel), getString(R.string.update));
				// The title format takes the version string as its only argument.
				dialog.setTitle(String.format(getString(R.string.new_app_version_title), appVersion.appVersion));
				dialog.setBody(appVersion.changelog);
				dialog.show();
			}
		});
	}

	/**
	 * Toasts when the right is refused or the user info is not available yet.
	 */
	public boolean userActionAccessTest(SettingService.USER_ACTION_TYPE type) {
		// ACCESS passes. REFUSE and ERROR each toast their own message and return false. Any other
		// value returns false without a toast.
		SettingService.ACTION_ACCESS access = SettingService.getInstance().hasActionAccess(type);
		if(access == SettingService.ACTION_ACCESS.REFUSE) {
			showToast(R.string.user_action_refuse_warning);
		}
		else if(access == SettingService.ACTION_ACCESS.ERROR) {
			showToast(R.string.user_action_error_warning);
		}
		return access == SettingService.ACTION_ACCESS.ACCESS;
	}

	// Live video, up to four cameras.
	public void gotoVideoView(ArrayList<String> devIds, ArrayList<String> chnIds, ArrayList<String> names) {
		// A refused user gets the toast from userActionAccessTest, and no screen opens.
		if(!userActionAccessTest(SettingService.USER_ACTION_TYPE.REAL_VIDEO_ACTION)) {
			return;
		}
		// The three lists are packed into one bundle under the videoInfo extra, with an empty
		// title.
		Bundle extras = new Bundle();
		extras.putStringArrayList("devIdList", devIds);
		extras.putStringArrayList("chnIdList", chnIds);
		extras.putStringArrayList("nameList", names);
		extras.putString("title", "");
		Intent intent = new Intent(this, VideoPlayActivity.class);
		intent.putExtra("videoInfo", extras);
		startActivity(intent);
	}

	// Playback date selection.
	public void enterPlaybackDateSelectPage(CloudServer.CameraNode camera) {
		if(!userActionAccessTest(SettingService.USER_ACTION_TYPE.PLACKBACK_ACTION)) {
			return;
		}
		// The keys are RecordDateSelectActivity's own constants, so both sides use the same names.
		Bundle playbackInfo = new Bundle();
		playbackInfo.putString(RecordDateSelectActivity.DEV_ID, camera.devId);
		playbackInfo.putString(RecordDateSelectActivity.CHN_ID, camera.chnId);
		playbackInfo.putString(RecordDateSelectActivity.CAMERA_NAME, camera.camName);
		Intent intent = new Intent(this, RecordDateSelectActivity.class);
		intent.putExtra(RecordDateSelectActivity.PLAYBACK_INFO, playbackInfo);
		startActivity(intent);
	}
}
