/*
 * Shows the details of one notification message passed in the launching intent. It marks the
 * message read, fills the header text, and loads a camera snapshot plus up to three message
 * pictures into thumbnails. A cloud camera search sets camStatus and updates the online flag on
 * the main thread. Snapshot and picture callbacks, registered in onCreate and removed in
 * onDestroy, rerun the image loading as local files arrive. Tapping a thumbnail opens a
 * full-screen scroll view at that index, and tapping the header opens live video only once the
 * camera has been reported online.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.MessageService;
import com.sydarex.util.PictureShowScrollContainer;
import com.sydarex.util.ScaleImageLoader;
import com.welvelix.NotificationClient;

import java.util.ArrayList;
import java.util.Calendar;

public class MessageShowActivity extends BaseActivity {
	private static final String TAG = "MessageShowActivity";
	private MessageService.MessageInfo	messageInfo;
	/**
	 * Callbacks from the cloud and picture services post their view updates through this
	 * main-looper handler, so the views are only touched on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private CloudServer cloudServer = null;
	private TextView 	cameraStatus;
	/**
	 * Stays false until groupCameraListReady finds the camera online. While it is false, a header
	 * tap only shows a toast.
	 */
	private boolean		camStatus 	= false;
	/**
	 * Kept so that a repeated header tap cancels the toast still showing before it shows a new
	 * one.
	 */
	private Toast toast = null;
	private View	progress;
	private View	cameraStateFlag		= null;
	private View	cameraPic			= null;
	/**
	 * There are three picture slots. pictureLocalUrl[i] holds the local file for imageList[i] and
	 * indexFlag[i], and a null entry marks a picture that has not arrived yet.
	 */
	private ImageView[]	imageList 	= new ImageView[3];
	private	String[]	pictureLocalUrl = new String[3];
	PictureShowScrollContainer scrollView;
	private View[] indexFlag	= new View[3];
	private ImageView camPic = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_message_show);
		
		setLeftActionShow(true);
		
		progress = findViewById(R.id.progress);
		
		Intent it = this.getIntent();
		Bundle msgInfo = it.getBundleExtra("com.welvelix.washi.EXTRA_MESSAGE");
		// Without the bundle, messageInfo stays null and the method returns before any view,
		// search or callback is set up.
		if (msgInfo == null || msgInfo.isEmpty()) {
			Log.d(TAG, "There needs a message info");
			return;
		}
		
		messageInfo = (MessageService.MessageInfo)msgInfo.getSerializable("MESSAGE_INFO");
		setActivityTitle(getString(messageInfo.getEventTitle()) + getString(R.string.message_details));
		
		NotificationClient client = NotificationClient.getInstance();
		// The id is narrowed to int for the notification client. The local read flag is written
		// only when the message is not already read.
		client.doReadMessage((int)messageInfo.getId());
		
		Log.d(TAG, "Showing message id: " + messageInfo.getId());
		if (!messageInfo.getIsRead()) {
			MessageService.getInstance().makeMessageReadById(messageInfo.getId());
		}
		
		View header			= findViewById(R.id.eventHeader);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!camStatus) {
					if (toast != null) {
						toast.cancel();
					}
					
					toast = Toast.makeText(MessageShowActivity.this, 
							messageInfo.getChnName() + " " + getString(R.string.camera_notonline_toast), 
							Toast.LENGTH_SHORT);
					toast.show();
					
					return;
				}
				
				gotoVideoView(messageInfo.getTarChn().getUnDID(), 
								messageInfo.getTarChn().getUnChannelID(), 
								messageInfo.getChnName());
			}
		});
		
		cameraStateFlag				= findViewById(R.id.cameraStateFlag);
		cameraStatus				= (TextView)findViewById(R.id.camStatus);
		camPic						= (ImageView) findViewById(R.id.camPic);
		TextView title 				= (TextView)findViewById(R.id.eventTitle);
		title.setText(messageInfo.getEventTitle());
		
		TextView body 				= (TextView)findViewById(R.id.eventBody);
		body.setText(messageInfo.getSource());
		
		TextView camName 			= (TextView)findViewById(R.id.cameraName);
		camName.setText(messageInfo.getChnName());
		
		TextView time				= (TextView)findViewById(R.id.eventTime);
		time.setText(formatDateTime(messageInfo.getEventTime()));
		
		cameraPic					= findViewById(R.id.picView);

		cloudServer = CloudServer.getInstance();
		// The progress view stays visible until groupCameraListReady hides it.
		cloudServer.getSearchCameraList("", messageInfo.getTarChn().getDevChnId(), netWorkCallback);
		
		// The callbacks are registered before the first setCameraPic, so files that become ready
		// after that first cache lookup still trigger a refresh.
		CameraPicturesService.getInstance().addCameraSnapshotCallback(snapshotCallback);
		CameraPicturesService.getInstance().addMessagePictureCallback(messagePictureCallback);
		
		initPictureShowView();
		setCameraPic();
	}
	
	private void initPictureShowView() {
		scrollView	= (PictureShowScrollContainer)findViewById(R.id.scrollView);
		
		indexFlag[0] = findViewById(R.id.indexFlag0);
		indexFlag[1] = findViewById(R.id.indexFlag1);
		indexFlag[2] = findViewById(R.id.indexFlag2);
		
		imageList[0] = (ImageView)findViewById(R.id.image0);
		imageList[1] = (ImageView)findViewById(R.id.image1);
		imageList[2] = (ImageView)findViewById(R.id.image2);

		imageList[0].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPictureView(0);
			}
		});
		
		imageList[1].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPictureView(1);
			}
		});
		
		imageList[2].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPictureView(2);
			}
		});
	}
	
	/**
	 * Uses only what the picture service already holds, and the snapshot callback runs it again.
	 * An empty snapshot path skips the camera image. Each non-empty local picture path is stored
	 * at its index and loaded into the matching thumbnail, scaled to that view's layout size.
	 */
	private void setCameraPic() {
		String camPicPath = CameraPicturesService.getInstance()
				.getSnapshot(messageInfo.getTarChn().getDevChnId());
		if (!camPicPath.isEmpty()) {
			ViewGroup.LayoutParams params = camPic.getLayoutParams();
			ScaleImageLoader.DisplayImage(camPicPath, camPic, params.width, params.height);
		}
		
		String[] picList = CameraPicturesService.getInstance().getMessagePictureList(messageInfo.getMsgId(), messageInfo.getPicArray());
		if (picList != null) {
			for (int i = 0; i < picList.length; i++) {
				if (picList[i] != null && !picList[i].isEmpty()) {
					pictureLocalUrl[i]	= picList[i];
					
					ViewGroup.LayoutParams params = imageList[i].getLayoutParams();
					ScaleImageLoader.DisplayImage(picList[i], imageList[i], params.width, params.height);
				}
			}
			setPictureContainer();
		}
		
		// The picture area is shown whenever the message has a picture array, even before any file
		// has loaded.
		if (messageInfo.getPicArray() != null) {
			cameraPic.setVisibility(View.VISIBLE);
		}
	}
	
	private void showPictureView(int index) {
		showBigPictureView(true);
		
		scrollView.scrollToIndex(index);
		showPictureIndexFlag(index);
	}
	
	/**
	 * Enables only the flag at index. For example, index 1 enables flag 1 and disables flags 0 and
	 * 2.
	 */
	private void showPictureIndexFlag(int index) {
		for (int i = 0; i < pictureLocalUrl.length; i++) {
			if (i == index) {
				indexFlag[i].setEnabled(true);
			} else {
				indexFlag[i].setEnabled(false);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		CameraPicturesService.getInstance().removeCameraSnapshotCallback(snapshotCallback);
		CameraPicturesService.getInstance().removeMessagePictureCallback(messagePictureCallback);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private CameraPicturesService.CameraSnapshotCallback snapshotCallback = new CameraPicturesService.CameraSnapshotCallback() {

		@Override
		public void cameraSnapshotUrlReady(String devChnId, String url) {
			// The devChnId and url arguments are ignored; the whole setCameraPic lookup is
			// repeated on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					setCameraPic();
				}
			});			
		}
	};
	
	private CameraPicturesService.MessagePictureCallback messagePictureCallback = new CameraPicturesService.MessagePictureCallback() {
		
		@Override
		public void messagePictureReady(String url, String localUrl) {
			// Compares the remote url with each entry of the message's picture array. On a match,
			// the local path is stored at once on the calling thread, while the thumbnail load and
			// the container refresh are posted. If the same url appears more than once, every
			// matching slot is filled.
			String[] picArray = messageInfo.getPicArray();
			if (picArray != null) {
				for (int i = 0; i < picArray.length; i++) {
					if (picArray[i].contentEquals(url)) {				
						pictureLocalUrl[i]	= localUrl;
						
						final int index = i;
						final String path = localUrl;
						handler.post(new Runnable() {
							@Override
							public void run() {
								ViewGroup.LayoutParams params = imageList[index].getLayoutParams();
								ScaleImageLoader.DisplayImage(path, imageList[index], params.width, params.height);
								setPictureContainer();
							}
						});
					}
				}
			}
		}
	};
	
	/**
	 * Events in the current year and month whose day is after today minus 7 get a short form:
	 * "HH:mm" for today, the yesterday string plus time for the day before, and otherwise a
	 * weekday name plus time. Everything else gets "yyyy/MM/dd HH:mm". For example, with today
	 * being day 16, an event on day 14 passes 14 > 9, is neither 16 nor 15, and shows as a
	 * weekday. An event on the last day of the previous month falls into the full-date branch
	 * because the month differs.
	 */
	private String formatDateTime(long milTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milTime);
		
		int year = cal.get(Calendar.YEAR);
		
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		int week = cal.get(Calendar.DAY_OF_WEEK);
		
		// DAY_OF_WEEK is Sunday-based; shift so that 1 = Monday ... 7 = Sunday
		if (--week == 0) {
			week = 7;
		}
		
		cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		int curyear = cal.get(Calendar.YEAR);		
		int curmonth = cal.get(Calendar.MONTH) + 1;
		int curday = cal.get(Calendar.DATE);
		
		String dateStr;
		if (year == curyear && month == curmonth && day > (curday - 7)) {
			if (day == curday) {
				dateStr = (String.format("%02d", hour) + ":" + 
						String.format("%02d", minute));
			} else if(day == (curday - 1))	{
				dateStr = (getString(R.string.yesterday) +
						String.format(" %02d", hour) + ":" + 
						String.format("%02d", minute));
			} else {	
				// week is always 1 to 7 after the shift above, so one of the cases below always
				// sets weekRes.
				int weekRes = 0;

				switch (week) {
				case 1:
					weekRes = R.string.monday;					
					break;
				case 2:
					weekRes = R.string.tuesday;
					break;
				case 3:
					weekRes = R.string.wednesday;
					break;
				case 4:
					weekRes = R.string.thursday;
					break;
				case 5:
					weekRes = R.string.friday;
					break;
				case 6:
					weekRes = R.string.saturday;
					break;
				case 7:
					weekRes = R.string.sunday;
					break;
				}

				String weekStr = getString(weekRes);
				dateStr = (weekStr + String.format(" %02d", hour) + ":" + 
						String.format("%02d", minute));
			}
		} else {
			dateStr = (year + String.format("/%02d", month) + 
					String.format("/%02d", day) + 
					String.format(" %02d", hour) + ":" + 
					String.format("%02d", minute));
		}
		
		return dateStr;
	}
	
	/**
	 * Wraps the single camera into one-element lists for the list-taking gotoVideoView overload.
	 */
	private void gotoVideoView(int devId, int chnId, String title) {
		ArrayList<String> devIdList	= new ArrayList<String>();
		ArrayList<String> chnIdList	= new ArrayList<String>();
		ArrayList<String> nameList	= new ArrayList<String>();
        
		devIdList.add(String.valueOf(devId));
		chnIdList.add(String.valueOf(chnId));
		nameList.add(title);
		
        gotoVideoView(devIdList, chnIdList, nameList);
	}
	
	private CloudServer.NetWorkCallback	netWorkCallback = new CloudServer.NetWorkCallback() {
		
		@Override
		public void groupNodeListReady(ArrayList<CloudServer.GroupNode> groupNodeList, boolean isEnd) {
		}
		
		@Override
		public void groupCameraListReady(CloudServer.GroupNode gNode,
				ArrayList<CloudServer.CameraNode> cameraList,
				ArrayList<CloudServer.GroupNode> groupList, boolean isEnd) {
			// camStatus ends as the online state of the last camera in the list that matches, and
			// stays unchanged if none matches.
			String vChannelId = messageInfo.getTarChn().getDevChnId();
			
			for(int i = 0;i<cameraList.size();i++) {
				CloudServer.CameraNode cNode = cameraList.get(i);
				if(cNode.isSameCamera(vChannelId, cNode.groupId)) {
					camStatus	= cNode.isOnline();
				}
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					// In the offline case the status text is left as the layout set it; only the
					// flag is disabled.
					if (camStatus) {
						cameraStatus.setText(R.string.camera_online_bracket);
						cameraStateFlag.setEnabled(true);
					} else {
						cameraStateFlag.setEnabled(false);
					}
					
					progress.setVisibility(View.GONE);
				}
			});
			
		}
	};
	
	/**
	 * The action bar is hidden or shown 50 ms after the visibility change, through the view's
	 * message queue.
	 */
	private void showBigPictureView(final boolean show) {
		View view = findViewById(R.id.pictureShowView);
		view.setVisibility(show ? View.VISIBLE : View.GONE);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (show) {
					actionBarHide();
				} else {
					actionBarShow();
				}
			}
		}, 50);
		
	}
	
	@Override
	public boolean handleBackKey() {
		boolean rtn = true;
		
		// When other activities are below this one in the task, it returns false and does nothing
		// else. As task root, it starts MainActivity with a flag bundle under the same extra key,
		// finishes itself and returns true.
		if(!isTaskRoot()) {
			rtn = false;
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("MESSAGE_INFO", true);
			intent.putExtra("com.welvelix.washi.EXTRA_MESSAGE", bundle);
			startActivity(intent); 
			finish();
		}
		
		return rtn;
	}
	
	/**
	 * Passes the whole path array to the container and replaces its callback each time a picture
	 * arrives. Scrolling keeps the index flags in step, and a tap closes the full-screen view.
	 */
	private void setPictureContainer() {
		scrollView.setPicList(pictureLocalUrl);
		scrollView.setCallback(new PictureShowScrollContainer.PictureShowScrollCallback() {
			
			@Override
			public void itemIndexChanged(int index) {
				showPictureIndexFlag(index);
			}
			
			@Override
			public void itemClicked() {
				showBigPictureView(false);
			}
		});
	}
}
