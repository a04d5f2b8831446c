/*
 * Holds user-level settings, the notification-sound table, the multi-camera selection and the
 * cached user rights behind one lazily created instance. init and saveSetting use a preferences
 * file named after ServerSiteService's current user name, so that name must be set first; init
 * also starts an asynchronous user-info request to CloudServer for the selected site. Chosen
 * cameras sit in selectedCameraList, mirrored by devChnId in a map for lookup, while pending edits
 * collect in adding and removing lists that makeSelectedTempListEnable applies or drops. Volumes
 * are read and written straight through AudioManager, and a receiver registered at construction
 * forwards system volume changes to registered callbacks.
 */
package com.sydarex.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.sydarex.BaseApplication;
import com.sydarex.R;
import com.sydarex.cloud.CloudServer;
import com.sydarex.cloud.CloudStructs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingService {
	private static final String TAG = "SettingService";
	private static final Object lock = new Object();
	private static SettingService instance = null;
	/**
	 * The General_* strings are keys inside the per-user preferences file;
	 * General_NotificationInfo is also the file name prefix.
	 */
	public static final String General_NotificationInfo = "NotificationInfo";
	public static final String General_net_warning = "connectivity_warning";//联网警告
	public static final String General_notification_warning = "notification_warning";//事件提醒
	public static final String General_fullscreen = "fullScreen";//不显示应用的顶层信息;
	public static final String General_realTimePriority= "realTimePriority";
	public static final String General_video_definition = "video_definition";
	public static final String General_volume = "volume";
	public static final String General_sound = "sound";
	public static final String General_camera_list_filter = "camera_list_filter";
	
	public interface SystemVolumeChangedCallback{
		void volumeChanged(int notificationVolume, int videoSoundVolume);
	}
	/**
	 * Guarded by its own monitor; the volume receiver walks it while holding that lock, so add and
	 * remove wait for a broadcast in progress.
	 */
	private final List<SystemVolumeChangedCallback> systemVolumeChangedCallbacks = new LinkedList<SystemVolumeChangedCallback>();
	
	/**
	 * Parallel lists: one index names a sound key, its resource URI and its label string, so all
	 * three must keep the same length and order.
	 */
	final private List<String> soundName = new ArrayList<String>();
	final private List<String> soundPath = new ArrayList<String>();
	final private List<Integer> soundNameResId = new ArrayList<Integer>();
	
	private AudioManager audioManager = null;
	
	private boolean connectWarning = true;
	private boolean notificationWarning = true;
	private String sound = "";
	private boolean fullScreen = true;
	/**
	 * Shared by the notification and video getters and setters: it holds whichever stream was read
	 * or set last, and that is the value saveSetting stores.
	 */
	private int volume = 100;
	private boolean realTimePriority = false;
	private CloudStructs.STREAM_INDEX videoDefinition = CloudStructs.STREAM_INDEX.SI_SUB;
	private CAMERA_LIST_FILTER_TYPE cameraListFilterType = CAMERA_LIST_FILTER_TYPE.SHOWING_ALL;
	private List<CloudServer.CameraNode> selectedCameraList = new ArrayList<CloudServer.CameraNode>();
	private	List<CloudServer.CameraNode> addingCameraTempList = new ArrayList<CloudServer.CameraNode>();
	private	List<CloudServer.CameraNode> removingCameraTempList = new ArrayList<CloudServer.CameraNode>();
	/**
	 * Kept in step with selectedCameraList so isSelectedCamera is a map lookup instead of a scan.
	 */
	private Map<String, CloudServer.CameraNode> devChnId2SelectedCamnode = new HashMap<String, CloudServer.CameraNode>();
	
	/**
	 * Upper bound on the size of selectedCameraList, checked by addSelectedCamera and
	 * addSelectedCameraTemp.
	 */
	private int multiSelectedCount = 4;
	
	public enum ACTION_ACCESS
	{
		ERROR,
		ACCESS,
		REFUSE
	}
	private CloudServer.UserInfo userInfo = null;
	
	private CloudServer.AppVersion appVersion = new CloudServer.AppVersion();
	public interface NewAppVersionCallback
	{
		void hasNewVersion(CloudServer.AppVersion version);
	}

	/**
	 * Stored in preferences by ordinal, so reordering these constants changes what saved values
	 * mean.
	 */
	static public enum CAMERA_LIST_FILTER_TYPE
	{
		SHOWING_ALL,
		SHOWING_ONLINE,
		SHOWING_OFFLINE,
	};

	static public enum USER_ACTION_TYPE
	{
		REAL_VIDEO_ACTION,
		PLACKBACK_ACTION,
		PTZ_ACTION
	};
	public static SettingService getInstance(){
		synchronized(lock){
			if(instance == null){
				instance = new SettingService();
			}
			return instance;
		}
	}
	
	public void addSystemVolumeChangedCallback(SystemVolumeChangedCallback callbackFunction){
		synchronized(systemVolumeChangedCallbacks)
		{
			systemVolumeChangedCallbacks.add(callbackFunction);
		}
	}

	public void removeSystemVolumeChangedCallback(SystemVolumeChangedCallback callbackFunction)
	{
		synchronized (systemVolumeChangedCallbacks)
		{
			systemVolumeChangedCallbacks.remove(callbackFunction);
		}
	}
	
	private SettingService(){
		soundName.add("sound_0");
		soundName.add("sound_1");
		soundName.add("sound_2");
		soundName.add("sound_3");
		
		// Prefix of android.resource URIs; each entry appends a raw resource id.
		String header = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + BaseApplication.getInstance().getPackageName() + "/";
		soundPath.add(header + R.raw.anolog);
		soundPath.add(header + R.raw.digital);
		soundPath.add(header + R.raw.ill_done);
		soundPath.add(header + R.raw.ill_left);
		
		soundNameResId.add(R.string.notification_sound0);
		soundNameResId.add(R.string.notification_sound1);
		soundNameResId.add(R.string.notification_sound2);
		soundNameResId.add(R.string.notification_sound3);
		
		audioManager = (AudioManager)BaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// Strips "V" so the bundled version has the same dotted form compareVersion expects.
		appVersion.appVersion = BaseApplication.getInstance().getString(R.string.version).replace("V", "");
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // Registered once, when the single instance is built.
        BaseApplication.getInstance().registerReceiver(new VolumeReceiver(), intentFilter);
	}
	
	public boolean isRealTimePriority()
	{
		return realTimePriority;
	}
	
	public void setRealTimePriority(boolean realTimePriority)
	{
		// This setter, setVideoDefinition and setCameraListFilterType persist at once; the other
		// setters change memory only until saveSetting runs.
		this.realTimePriority = realTimePriority;
		saveSetting();
	}
	
	public CloudStructs.STREAM_INDEX getVideoDefinition()
	{
		return videoDefinition;
	}
	
	public void setVideoDefinition(CloudStructs.STREAM_INDEX videoDefinition)
	{
		this.videoDefinition = videoDefinition;
		saveSetting();
	}
	
	public boolean isConnectWarning()
	{
		return connectWarning;
	}
	
	public void setConnectWarning(boolean connectWarning)
	{
		this.connectWarning = connectWarning;
	}
	
	public boolean isNotificationWarning()
	{
		return notificationWarning;
	}
	
	public void setNotificationWarning(boolean notificationWarning)
	{
		this.notificationWarning = notificationWarning;
	}
	
	public boolean isFullScreen()
	{
		return fullScreen;
	}
	
	public void setFullScreen(boolean fullScreen)
	{
		this.fullScreen = fullScreen;
	}
	
	public int getNotificationMaxVolume()
	{
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	}
	
	public int getNotificationVolume()
	{
		// Reads the live system value and caches it in the shared volume field.
		volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		return volume;
	}
	
	public void setNotificationVolume(int volume)
	{
		this.volume = volume;
		// FLAG_PLAY_SOUND makes the system play a sample at the new level.
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, this.volume, AudioManager.FLAG_PLAY_SOUND);
	}
	
	public int getVideoSoundMaxVolume()
	{
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int getVideoSoundVolume()
	{
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return volume;
	}
	
	public void setVideoSoundVolume(int volume)
	{
		this.volume =  volume;
		// Flag 0 changes the music stream without sound or on-screen feedback.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.volume, 0);
	}
	
	public String getSound()
	{
		return sound;
	}
	
	public void setSound(String sound)
	{
		this.sound = sound;
	}
	
	public void setSound(int pos)
	{
		// pos indexes the sound keys; a value outside the list makes ArrayList.get throw.
		sound = soundName.get(pos);
	}
	
	public List<Integer> getSoundNameResId()
	{
		return soundNameResId;
	}
	public int getSoundId()
	{
		// Case-insensitive match on the key; an unknown sound returns 0.
		for(int i = 0; i < soundName.size(); i++)
		{
			if(sound.equalsIgnoreCase(soundName.get(i)))
			{
				return soundNameResId.get(i);
			}
		}
		return 0;
	}
	
	public String getSoundPath()
	{
		for(int i = 0; i < soundName.size(); i++)
		{
			if(sound.equalsIgnoreCase(soundName.get(i)))
			{
				return soundPath.get(i);
			}
		}
		// An unknown sound gives an empty path.
		return "";
	}
	
	
	
	public CAMERA_LIST_FILTER_TYPE getCameraListFilterType()
	{
		return cameraListFilterType;
	}
	
	public void setCameraListFilterType(CAMERA_LIST_FILTER_TYPE cameraListFilterType)
	{
		this.cameraListFilterType = cameraListFilterType;
		saveSetting();
	}
	
	public void saveSetting(){
		// The file name joins the prefix and the user name, e.g. user "op1" uses
		// "NotificationInfo_op1".
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences(SettingService.General_NotificationInfo + "_" + ServerSiteService.getInstance().getUserName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SettingService.General_net_warning, connectWarning);
    	editor.putBoolean(SettingService.General_notification_warning, notificationWarning);
    	editor.putBoolean(SettingService.General_fullscreen, fullScreen);
    	editor.putInt(SettingService.General_volume, volume);
    	editor.putString(SettingService.General_sound, sound);
    	editor.putBoolean(SettingService.General_realTimePriority, realTimePriority);
    	// Enums are saved by ordinal and restored in init through values().
    	editor.putInt(SettingService.General_video_definition, videoDefinition.ordinal());
    	editor.putInt(SettingService.General_camera_list_filter, cameraListFilterType.ordinal());
    	editor.commit();
	}
	
	public void init(){
		// Starts the asynchronous user-info request first; its result fills userInfo later through
		// the callback.
		fetchUserInfo(null);
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences(SettingService.General_NotificationInfo + "_" + ServerSiteService.getInstance().getUserName(), Context.MODE_PRIVATE);
    	notificationWarning = sp.getBoolean(SettingService.General_notification_warning, true);
		connectWarning = sp.getBoolean(SettingService.General_net_warning, true);
    	fullScreen =  sp.getBoolean(SettingService.General_fullscreen, true);
    	realTimePriority = sp.getBoolean(SettingService.General_realTimePriority, false);
    	// Default 1 selects the second STREAM_INDEX constant; an ordinal outside values() would
    	// throw.
    	int definition = sp.getInt(SettingService.General_video_definition, 1);
    	videoDefinition = CloudStructs.STREAM_INDEX.values()[definition];
    	
		volume = sp.getInt(SettingService.General_volume, 100);
    	sound = sp.getString(SettingService.General_sound, "");
    	// An empty or missing sound falls back to the first key.
    	if(sound.isEmpty())
    	{
    		sound = soundName.get(0);
    	}
    	
    	definition = sp.getInt(SettingService.General_camera_list_filter, 0);
    	cameraListFilterType = CAMERA_LIST_FILTER_TYPE.values()[definition];
	}
	
	public List<CloudServer.CameraNode> getSelectedCameraList(){
		return selectedCameraList;
	}
	
	public void setMultiSelectedCount(int count){
		multiSelectedCount = count;
	}
	
	public int getSelectedCameraCount(){
		return selectedCameraList.size();
	}
	
	public void clearSelectedCameraList(){
		selectedCameraList.clear();
		devChnId2SelectedCamnode.clear();
		addingCameraTempList.clear();
		removingCameraTempList.clear();
	}
	
	public void removeSelectedCamera(CloudServer.CameraNode node)
	{
		for(int i = 0; i < selectedCameraList.size(); i++)
    	{
    		// Matches by isSameCamera but removes the map entry by the argument's devChnId, and
    		// only the first match is removed.
    		if(selectedCameraList.get(i).isSameCamera(node))
    		{
    			selectedCameraList.remove(i);
    			devChnId2SelectedCamnode.remove(node.devChnId);
    			break;
    		}
    	}
	}
	
	public boolean isSelectedCamera(String devChnId)
	{
		return devChnId2SelectedCamnode.containsKey(devChnId);
	}
	
	public void removeSelectedCamera(int index)
	{
		// An index outside the list makes get throw before anything changes.
		String devChnId = selectedCameraList.get(index).devChnId;
		selectedCameraList.remove(index);
		devChnId2SelectedCamnode.remove(devChnId);
	}
	
	public boolean addSelectedCamera(CloudServer.CameraNode node)
	{
		// An already-selected camera counts as success with no change; otherwise it is added only
		// below multiSelectedCount, e.g. four selected with limit 4 returns false.
		if(isSelectedCamera(node.devChnId))
		{
			return true;
		}
		if(selectedCameraList.size() < multiSelectedCount)
		{
			selectedCameraList.add(node);
			devChnId2SelectedCamnode.put(node.devChnId, node);
			return true;
		}
		return false;
	}
	
	public boolean addSelectedCameraTemp(CloudServer.CameraNode node)
	{
		// Re-picking a camera that was pending removal just cancels that removal.
		for(int i = 0; i < removingCameraTempList.size(); i++)
    	{
    		if(removingCameraTempList.get(i).isSameCamera(node))
    		{
    			removingCameraTempList.remove(i);
    			return true;
    		}
    	}
		
    	// Projected size after pending edits, e.g. 3 selected, 1 adding and 1 removing gives 3, so
    	// with limit 4 one more may be queued.
    	int count = selectedCameraList.size() + addingCameraTempList.size() - removingCameraTempList.size();
    	if(count < multiSelectedCount)
    	{
    		// Already selected or already queued cameras report success without being queued
    		// again.
    		if(isSelectedCamera(node.devChnId))
    		{
    			return true;
    		}
    		for(int i = 0; i < addingCameraTempList.size(); i++)
        	{
        		if(addingCameraTempList.get(i).isSameCamera(node))
        		{
        			return true;
        		}
        	}
    		addingCameraTempList.add(node);
    		return true;
    	}
		return false;
	}
	
	public void removeSelectedCameraTemp(CloudServer.CameraNode node)
	{
		// A selected camera is queued for removal at most once; an unselected one is only dropped
		// from the pending additions.
		if(isSelectedCamera(node.devChnId))
		{
			for(int i = 0; i < removingCameraTempList.size(); i++)
	    	{
	    		if(removingCameraTempList.get(i).isSameCamera(node))
	    		{
	    			return;
	    		}
	    	}
			removingCameraTempList.add(node);
		}
		else
		{
			for(int i = 0; i < addingCameraTempList.size(); i++)
	    	{
	    		if(addingCameraTempList.get(i).isSameCamera(node))
	    		{
	    			addingCameraTempList.remove(i);
	    			return;
	    		}
	    	}
		}
	}
	
	public void makeSelectedTempListEnable(boolean bOK){
		if(bOK)
    	{
			// Removals run before additions so freed slots count toward the limit; a false result
			// from addSelectedCamera is not checked here.
			for(int i = 0; i < removingCameraTempList.size(); i++)
	    	{
				removeSelectedCamera(removingCameraTempList.get(i));
	    	}
	    	for(int i = 0; i < addingCameraTempList.size(); i++)
	    	{
	    		addSelectedCamera(addingCameraTempList.get(i));
	    	}
    	}
    	// Both pending lists are emptied whether the edits were applied or discarded.
    	addingCameraTempList.clear();
    	removingCameraTempList.clear();
	}
	
	private class VolumeReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            // Both streams are read on every volume broadcast and passed to each callback in
            // registration order.
            if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")){
            	int videoSoundVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            	int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            	synchronized(systemVolumeChangedCallbacks){
	            	for(int i = 0; i < systemVolumeChangedCallbacks.size(); i++){
	            		systemVolumeChangedCallbacks.get(i).volumeChanged(notificationVolume, videoSoundVolume);
	            	}
            	}
            }
		}
		
	}
	
	public CloudServer.UserInfo getUserInfo(CloudServer.UserInfoCallback callback)
	{
		// Refetches when nothing is cached or the cache belongs to a user other than
		// ServerSiteService's current one; the old value, possibly null, returns at once and the
		// fresh one reaches callback later.
		if(userInfo == null)
		{
			fetchUserInfo(callback);
		}
		else if(userInfo.UserName != null && !userInfo.UserName.contentEquals(ServerSiteService.getInstance().getUserName()))
		{
			fetchUserInfo(callback);
		}
		
		return userInfo;
	}
	
	public ACTION_ACCESS hasActionAccess(USER_ACTION_TYPE actionType)
	{
		// ERROR means no user info is cached, distinct from REFUSE, which means the cached rights
		// deny the action.
		ACTION_ACCESS access = ACTION_ACCESS.ERROR;
		
		if(userInfo != null)
		{
			boolean bAccess = false;
			switch(actionType)
			{
			case REAL_VIDEO_ACTION:
				bAccess = userInfo.hasRealVideoRight();
				break;
			case PLACKBACK_ACTION:
				bAccess = userInfo.hasPlaybackRight();
				break;
			case PTZ_ACTION:
				bAccess = userInfo.hasPTZRight();
				break;
			}
			if(bAccess)
			{
				access = ACTION_ACCESS.ACCESS;
			}
			else
			{
				access = ACTION_ACCESS.REFUSE;
			}
		}
		return access;
	}
	
	private void fetchUserInfo(final CloudServer.UserInfoCallback callback)
	{
		CloudServer.ServerSite site = ServerSiteService.getInstance().getSelectedSite();
		// With no selected site nothing is requested and callback is not called.
		if(site != null)
		{
			CloudServer cloudServer = CloudServer.getInstance();
		
			cloudServer.getUserInfo( new CloudServer.UserInfoCallback() {
				@Override
				public void userInfo(CloudServer.UserInfo info, boolean timeout) {
					// A timeout clears the cache, so later rights checks report ERROR.
					userInfo = timeout?null:info;
					if(userInfo == null)
					{
						
					}
					if(callback != null)
					{
						callback.userInfo(userInfo, timeout);
					}
				}
			} );
		}
	}

	public void clear()
	{
		// Forces the next getUserInfo call to fetch again.
		userInfo = null;
	}
	
	public CloudServer.AppVersion getAppVersion()
	{
		return appVersion;
	}
	
	/**
	 * 同步版本信息
	 */
	public void newAppVersionCheck(final NewAppVersionCallback callback)
	{
		CloudServer cloudServer = CloudServer.getInstance();
		
		cloudServer.getAppVersion(new CloudServer.AppVersionCallback()
		{
			@Override
			public void version(CloudServer.AppVersion version, boolean timeout)
			{
				// Only a strictly newer server version replaces appVersion and calls back;
				// timeouts and equal or older versions call nothing.
				if(!timeout)
				{
					String appVersionStr = BaseApplication.getInstance().getString(R.string.version).replace("V", "");
					if(compareVersion(version.appVersion, appVersionStr) > 0)
					{
						appVersion = version;
						callback.hasNewVersion(appVersion);
					}
				}
			}
		});
		
	}
	
	/**
	 * Compares dotted versions part by part: numeric parts by value, so 2.0.10 is newer than 2.0.9;
	 * any other part as text; a missing part counts as 0.
	 */
	private static int compareVersion(String a, String b)
	{
		String[] x = a.split("\\."), y = b.split("\\.");
		for(int i = 0; i < x.length || i < y.length; i++)
		{
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Parts that are not both digits compare as text, e.g. "10" against "9a" sorts "10"
			// first because '1' precedes '9'.
			int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if(c != 0)
			{
				return c;
			}
		}
		return 0;
	}
}
