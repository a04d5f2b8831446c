/*
 * Shows a full-screen dialog built from a custom layout, filled from the title, body, button texts
 * and options set beforehand. show() reads those fields once, so setters called after it have no
 * effect on a dialog already shown. Each button calls the callback first and then cancels the
 * dialog. The key listener swallows every key, so the buttons are the only way out.
 */
package com.sydarex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sydarex.R;

public class AlertDialogCustom {
	private static final String TAG = "AlertDialogCustom";
	private Context context;
	private AlertDialogButtonClicked callback;
	
	private View rootView;
	
	/**
	 * A value of -1 means the layout's own colour is kept, so opaque white (0xFFFFFFFF, which is
	 * -1) cannot be chosen through setConfirmTextColor.
	 */
	private int confirmTextColor = -1;
	
	private String title = "";
	private String body = "";
	private String cancelText = "";
	private String confirmText = "";
	
	/**
	 * When set, show hides the cancel button and its background view, leaving only confirm.
	 */
	private boolean oneButtonModel = false;
	
	public AlertDialogCustom(Context context, AlertDialogButtonClicked callback) {
		this.context = context;
		this.callback = callback;
	}
	
	public void setOneButtonModel() {
		oneButtonModel = true;
	}
	
	public void setConfirmTextColor(int color) {
		confirmTextColor = color;
	}
	
	public void  setBody(String s) {
		body = s;
	}
	
	public void setTitle(String t) {
		title = t;
	}
	
	public void setButtonText(String cancelT,String confirmT) {
		cancelText = cancelT;
		confirmText = confirmT;
	}
	
	public void setIcon() {
		
	}
	
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dlg = builder.create();
		
		// Returning true consumes every key, including back.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		
		// The content view is set after show() so that it replaces the view the dialog installs
		// when it is first created.
		dlg.show();
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		Window window = dlg.getWindow();
		
		// Window size is set to the full display in pixels, so the custom layout's root fills the
		// screen.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels; 
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.none_button));
		
		window.setAttributes(lp);
		window.setContentView(R.layout.alert_dialog_layout);
		
		rootView = window.findViewById(R.id.rootView);
		
		Button cancelBtn = (Button)window.findViewById(R.id.cancelBtn);
		Button confirmBtn = (Button)window.findViewById(R.id.confirmBtn);
		
		if (oneButtonModel) {
			cancelBtn.setVisibility(View.GONE);
			rootView.findViewById(R.id.tweBtnBackground).setVisibility(View.GONE);
		}
		
		cancelBtn.setText(cancelText);
		confirmBtn.setText(confirmText);
	
		if (confirmTextColor != -1)
			confirmBtn.setTextColor(confirmTextColor);
	
		// The callback runs before the dialog is cancelled, so it still sees the dialog open.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (callback != null)
					callback.canceled();
				dlg.cancel();
			}	
		});
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (callback != null)
					callback.confirmed();
				dlg.cancel();
			}				
		});
		
		TextView titleText = (TextView)window.findViewById(R.id.titleText);
		
		// Title defaults to "", so if setTitle is never called the title view is hidden.
		if (title.isEmpty()) {
			titleText.setVisibility(View.GONE);
		} else {
			titleText.setText(title);
			titleText.setVisibility(View.VISIBLE);
		}
		
		TextView bodyText = (TextView)window.findViewById(R.id.bodyText);
		bodyText.setText(body);
	}

	public interface AlertDialogButtonClicked {
		public void confirmed();
		public void canceled();
	}
}
