/*
 * Sends form-encoded HTTP requests to a camera-management server and turns the text replies into
 * group, camera, server-site, user and version objects. Each public request method builds a URL
 * from the host and port. It also builds a parameter string from the encoded user name and the
 * password, picks the FetchGroupAndCameraThread constructor overload that records one callback and
 * a GET_TYPE, and hands the thread to ThreadPoolManager. The thread's run() posts through
 * sendPost, switches on GET_TYPE to parse the body, and makes at most one call to that branch's
 * callback when it is non-null. Parse failures give partly filled results rather than errors. The
 * responseEmpty flag on every callback is true when the body was empty or, for numeric replies,
 * not an integer.
 */
package com.sydarex.cloud;

import android.util.Log;

import com.common.ThreadPoolManager;
import com.sydarex.service.ServerSiteService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云平台HTTP接口访问
 */

public class CloudServer {
	private static final String TAG = "CloudServer";
	private String hostIP;// 主机IP。
	/**
	 * Holds the user name already passed through encode(), so request builders concatenate it
	 * without encoding it again.
	 */
	private String usrName;// form-encoded: every request sends it in a form body
	/**
	 * Kept exactly as passed in and concatenated into request bodies as is; only the user name
	 * goes through encode().
	 */
	private String passWord;
	private String httpPort;//HTTP端口

	/**
	 * Builds a new instance on every call from the currently selected site and the stored
	 * credentials, so a later change of site or login takes effect on the next call. It needs a
	 * selected site, because a null site would fail when its ip field is read.
	 */
	public static CloudServer getInstance() {
		ServerSite serverSite = ServerSiteService.getInstance().getSelectedSite();
		String hostNameOrIP = serverSite.ip;
		String httpport = serverSite.httpport;
		String userName = ServerSiteService.getInstance().getUserName();
		String password = ServerSiteService.getInstance().getPassWord();
		return new CloudServer(hostNameOrIP, userName, password, httpport);
	}

	/**
	 * 
	 * @param hostNameOrIP
	 *            主机IP地址
	 */
	public CloudServer(String hostNameOrIP, String userName, String password, String httpport) {
		this.hostIP = hostNameOrIP;
		this.usrName = encode(userName);
		this.passWord = password;
		this.httpPort = httpport;

	}

	/**
	 * Leaves host, port and password null, so only the requests that use neither of them give a
	 * meaningful URL and body: getServerSiteList and getAppVersion.
	 */
	public CloudServer(String userName) {
		this.usrName = encode(userName);
	}

	/**
	 * Asks for the top-level groups. The three-argument constructor with a NetWorkCallback selects
	 * GET_TYPE_GROUP, so the reply comes back through groupNodeListReady.
	 */
	public void getGroupNodeList(NetWorkCallback callback) {
		String url = "http://" + hostIP + ":"+this.httpPort+"/groupforapp/get_rootnode";
		String param = "username=" + this.usrName + "&password=" + this.passWord;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param, callback);
		ThreadPoolManager.getInstance().execute(thread);
	}

	/**
	 * Passing groupNode selects GET_TYPE_CAMERA. The node is later handed back as the parent in
	 * groupCameraListReady, and it gives its id to any camera entry that has no GroupID of its
	 * own.
	 */
	public void getGroupCameraList(GroupNode groupNode, NetWorkCallback callback) {
		String url = "http://" + hostIP + ":"+this.httpPort+"/groupforapp/get_groupinfo";
		String param = "username=" + this.usrName + "&password=" + this.passWord + "&groupid=" + groupNode.id;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param, groupNode, callback);
		ThreadPoolManager.getInstance().execute(thread);
	}

	/**
	 * Both arguments must be non-null, since isEmpty() is called on each. An empty value leaves
	 * its key out. For example, camName "lobby 1" with devChnID "" adds only "&camname=lobby+1".
	 * The extra String argument is what selects the search constructor, which sets
	 * GET_TYPE_SEARCH_CAMERA.
	 */
	public void getSearchCameraList(String camName, String devChnID, NetWorkCallback callback) {
		String url = "http://" + hostIP + ":"+this.httpPort+"/app/search_cam";
		String param = "username=" + this.usrName + "&password=" + this.passWord;
		if(!camName.isEmpty()){
			param += "&camname=" + encode(camName);
		}
		if(!devChnID.isEmpty()){
			param += "&devchannelID=" + devChnID;
		}
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param, camName, callback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	/**
	 * Goes to a fixed host rather than hostIP and sends only the user name, which is why the
	 * single-argument constructor is enough for it. Each site in the reply is built with isRemote
	 * set to true.
	 */
	public void getServerSiteList(ServerSiteListCallback serverSiteListCallback) {
		String url = "http://www.cloud-service.example/entrance/entrance/get_entrance";
		String param = "username=" + this.usrName;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param, serverSiteListCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	/**
	 * The reply body itself is handed to the callback as the snapshot URL, with no parsing.
	 */
	public void getCameraSnapshot(String devChnId,CameraSnapshotCallback cameraSnapshotCallback) {
		String url = "http://" + hostIP + ":"+this.httpPort+"/app/get_Snapshot";
		String param = "username=" + this.usrName + "&password=" + this.passWord+"&devchannelID="+devChnId;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param, cameraSnapshotCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	/**
	 * The reply is expected to be a bare integer code, which run() hands to the callback; a
	 * missing or non-numeric reply becomes -1.
	 */
	public void changedPassword(String oldPassword, String newPassword,ChangedPasswordCallback changedPasswordCallback) {
		String url = "http://" + hostIP + ":"+this.httpPort+"/app/modify_password";
		String param = "username=" + this.usrName + "&oldpwd=" + oldPassword+"&newpwd="+newPassword;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param, changedPasswordCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	public void getUserInfo(UserInfoCallback userInfoCallback) {
		String url = "http://" + hostIP + ":"+this.httpPort+"/app/get_UserInfo";
		String param = "username=" + this.usrName + "&password="+this.passWord;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param, userInfoCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	/**
	 * The null camera list means the callback's getSubscribeList receives the cameras parsed from
	 * the reply instead of a list the caller supplied.
	 */
	public void getSubscribeList(SubscribeCallback subscribeCallback) {
		String url = "http://" + hostIP + ":"+this.httpPort+"/app/get_Subscriptions";
		String param = "username=" + this.usrName + "&password="+this.passWord;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param,GET_TYPE.GET_TYPE_SUBSCRIBE_LIST,null,subscribeCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	public void addSubscribeList(List<CameraNode> cameraList,SubscribeCallback subscribeCallback) {
		// Joins the cameras into one comma-separated string of devChnId_groupId pairs, the same
		// form getDevChnIdAndGroupId returns. For example, cameras "10_1" in group "5" and "11_2"
		// in group "7" give "10_1_5,11_2_7". An empty list sends an empty value.
		String devchannelIDJSONArray = "";
		for(int i=0;i<cameraList.size();i++){
			if(i>0){
				devchannelIDJSONArray += ",";
			}
			CameraNode cameraNode = cameraList.get(i);
			devchannelIDJSONArray += cameraNode.devChnId+"_"+cameraNode.groupId;
		}
		String url = "http://" + hostIP + ":"+this.httpPort+"/app/add_Subscriptions";
		String param = "username=" + this.usrName + "&password="+this.passWord+ "&devchannelIDs=" + devchannelIDJSONArray;
		// The caller's list is kept by the thread and returned unchanged in addSubscribeFinished,
		// so the caller can tell which cameras the result refers to.
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param,GET_TYPE.GET_TYPE_SUBSCRIBE_ADD,cameraList,subscribeCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	public void removeSubscribeList(List<CameraNode> cameraList,SubscribeCallback subscribeCallback) {
		// Builds the same comma-joined devChnId_groupId string as addSubscribeList.
		String devchannelIDJSONArray = "";
		for(int i=0;i<cameraList.size();i++){
			if(i>0){
				devchannelIDJSONArray += ",";
			}
			CameraNode cameraNode = cameraList.get(i);
			devchannelIDJSONArray += cameraNode.devChnId+"_"+cameraNode.groupId;
		}
		String url = "http://" + hostIP + ":"+this.httpPort+"/app/del_Subscriptions";
		String param = "username=" + this.usrName + "&password="+this.passWord+"&devchannelIDs=" + devchannelIDJSONArray;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param,GET_TYPE.GET_TYPE_SUBSCRIBE_REMOVE,cameraList,subscribeCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	/**
	 * A reply of exactly the integer 1 reports true; any other integer, an empty body or
	 * non-numeric text reports false.
	 */
	public void getUserState(UserStateCallback userStateCallback) {
		String url = "http://" + hostIP + ":"+this.httpPort+"/app/get_UserState";
		String param = "username=" + this.usrName + "&password="+this.passWord;
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, param, userStateCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	public void getAppVersion(AppVersionCallback appVersionCallback) {
		// Sends no parameters. The thread's param is then "", so sendPost writes no request body.
		String url = "http://www.cloud-service.example/app/get_AppVersion";
		FetchGroupAndCameraThread thread = new FetchGroupAndCameraThread(url, appVersionCallback);
		ThreadPoolManager.getInstance().execute(thread);
	}
	/**
	 * Receives an AppVersion whose fields are null when the reply lacked them or failed to parse;
	 * isforceUpdate stays "" in that case.
	 */
	public interface AppVersionCallback {
		public void version(AppVersion appVersion,boolean responseEmpty);
	}
	/**
	 * The finished flag of add and remove is true only when the server replied with the integer 0.
	 */
	public interface SubscribeCallback {
		public void getSubscribeList(List<CameraNode> cameraList,boolean responseEmpty);
		public void addSubscribeFinished(List<CameraNode> cameraList,boolean finished,boolean responseEmpty);
		public void removeSubscribeFinished(List<CameraNode> cameraList,boolean finished,boolean responseEmpty);
	}
	public interface UserStateCallback {
		public void userStateFinished(boolean finished,boolean responseEmpty);
	}
	public interface UserInfoCallback {
		public void userInfo(UserInfo userInfo,boolean responseEmpty);
	}
	/**
	 * errorCode is the server's integer reply, or -1 when the body was empty or not a number.
	 */
	public interface ChangedPasswordCallback {
		public void changedPassword(int errorCode,boolean responseEmpty);
	}
	public interface CameraSnapshotCallback {
		public void cameraSnapshotUrlReady(String url,boolean responseEmpty);
	}
	public interface ServerSiteListCallback {
		public void serverSiteListReady(ArrayList<ServerSite> serverList,boolean responseEmpty);
	}
	/**
	 * groupNodeListReady answers getGroupNodeList. groupCameraListReady answers both
	 * getGroupCameraList and getSearchCameraList; for a search the parent is null and the group
	 * list is empty.
	 */
	public interface NetWorkCallback {
		public void groupNodeListReady(ArrayList<GroupNode> groupNodeList,boolean responseEmpty);

		public void groupCameraListReady(GroupNode parentGroupNode, ArrayList<CameraNode> cameraList,
										 ArrayList<GroupNode> groupNodeList,boolean responseEmpty);
	}
	public static class AppVersion {
		public String appVersion;
		public String url;
		public String changelog;
		public String isforceUpdate = "";//1强制升级，0不强制
		public boolean isForceUpdate() {
			// True only for "1", compared without case. The "" default keeps this from throwing
			// when the reply never set the field.
			return isforceUpdate.equalsIgnoreCase("1") ? true : false;
		}
	}
	public static class UserInfo {
		public String UserID;
		public String UserName;
		public String NickName;
		public String Gender;
		public String Email;
		public String Phone_num;
		public String Organization;
		public String Description;
		public String RealVideo;
		public String Playback;
		public String Download;
		public String PTZ;
		/**
		 * Defaults to "" because the reply may leave FirstLogin out. The right checks below have
		 * no default and throw NullPointerException if their field was never filled, for example
		 * when the user-info reply failed to parse before that key.
		 */
		public String FirstLogin = "";//1为首次登录
		public boolean isFirstLogin() {
			return FirstLogin.equalsIgnoreCase("1")?true:false;
		}
		public boolean hasPTZRight(){
			return PTZ.equalsIgnoreCase("1")?true:false;
		}
		public boolean hasPlaybackRight(){
			return Playback.equalsIgnoreCase("1")?true:false;
		}
		public boolean hasRealVideoRight(){
			return RealVideo.equalsIgnoreCase("1")?true:false;
		}
	}
	/**
	 * Chooses the branch of run() that parses the reply and the callback it reaches.
	 * GET_TYPE_UNKNOW, the thread's starting value, calls no callback.
	 */
	public enum GET_TYPE {
		GET_TYPE_UNKNOW, GET_TYPE_GROUP, GET_TYPE_CAMERA,GET_TYPE_SERVER_SITE,GET_TYPE_SEARCH_CAMERA,GET_TYPE_CAMERA_SNAPSHOT,GET_TYPE_CHANGED_PASSWORD,
		GET_TYPE_USER_INFO,GET_TYPE_SUBSCRIBE_LIST,GET_TYPE_SUBSCRIBE_ADD,GET_TYPE_SUBSCRIBE_REMOVE,GET_TYPE_USER_STATE,GET_TYPE_APP_VERSION
	}

	public static class GroupNode {
		public String id;
		public String name;
		/**
		 * False unless a caller sets it through setRootNode; the parsing in run() never sets it.
		 */
		public boolean rootNode = false;

		public GroupNode(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void setRootNode(boolean rootNode) {
			this.rootNode = rootNode;
		}
	}

	public static class ServerSite {
		/**
		 * Set to true for every site parsed from the server-site list; the five-argument
		 * constructor sets it to false.
		 */
		public boolean isRemote;//是否是公网
		public String username;
		public String name;
		public String ip;
		public String port;
		public String httpport;//httpport

		public ServerSite(String username,String name,String ip,String port,String httpport,boolean isRemote) {
			this.username = username;
			this.name = name;
			this.ip = ip;
			this.port = port;
			this.isRemote = isRemote;
			this.httpport = httpport;
		}
		public ServerSite(String username,String name,String ip,String port,String httpport) {
			this.username = username;
			this.name = name;
			this.ip = ip;
			this.port = port;
			this.isRemote = false;
			this.httpport = httpport;
		}
		/**
		 * Writes every site as not selected and leaves out username. On any exception it returns
		 * null rather than a partly filled object.
		 */
		public JSONObject toJsonObj() {
			JSONObject jObj = null;
			try {
				jObj = new JSONObject();
				jObj.put("name", this.name);
				jObj.put("ip", this.ip);
				jObj.put("port", this.port);
				jObj.put("selected", false);
				jObj.put("remote", this.isRemote);
				jObj.put("httpport", this.httpport);
			} catch (Exception ex) {
				ex.printStackTrace();
				jObj = null;
			}
			return jObj;
		}
	}
	public static class CameraNode {
		public String devChnId;
		public String devId;
		public String chnId;
		public String camState;
		public String camName;
		public String groupId;
		public String groupName;
		public boolean subscribe;
		public CameraNode(String devChnId,String devId,String chnId,String camState,String camName,String groupId,String groupName) {
			this.devChnId = devChnId;
			this.devId =devId;
			this.chnId = chnId;
			this.camState = camState;
			this.camName = camName;
			this.groupId= groupId;
			this.groupName= groupName;
			// If either part is missing, both are taken from a two-part devChnId. For example,
			// "1002_3" gives devId "1002" and chnId "3", even when devId was already set.
			// "1002_3_4" splits into three parts, so both keep their passed values. devId, chnId
			// and devChnId must be non-null.
			if((devId.isEmpty()||chnId.isEmpty())&&!devChnId.isEmpty()){
				String devchnid_array[] = devChnId.split("_");
				if(devchnid_array.length==2){
					this.devId = devchnid_array[0];
					this.chnId = devchnid_array[1];
				}
			}
			subscribe = false;
		}
		public void setSubscribe(boolean subscribe) {
			this.subscribe = subscribe;
		}
		
		/**
		 * Identity is the pair of channel id and group id compared without case, so one channel
		 * listed under two groups counts as two cameras.
		 */
		public boolean isSameCamera(CameraNode node){
			return (this.devChnId.equalsIgnoreCase(node.devChnId)&&this.groupId.equalsIgnoreCase(node.groupId));
		}
		public boolean isSameCamera(String devChnId,String groupId){
			return (this.devChnId.equalsIgnoreCase(devChnId)&&this.groupId.equalsIgnoreCase(groupId));
		}
		public boolean isOnline() {
			return camState.equalsIgnoreCase("1")?true:false;
		}
		public String getDevChnIdAndGroupId() {
			return devChnId + "_" + groupId;
		}
	}

	/**
	 * An inner class, so it can call the enclosing instance's sendPost. Each constructor fills one
	 * callback field and the GET_TYPE. The other callbacks stay null, and run() checks only the
	 * one its branch needs.
	 */
	private class FetchGroupAndCameraThread extends Thread {
		private ServerSiteListCallback serverSiteListCallback = null;
		private NetWorkCallback callback = null;
		private CameraSnapshotCallback cameraSnapshotCallback = null;
		private ChangedPasswordCallback changedPasswordCallback = null;
		private UserInfoCallback userInfoCallback = null;
		private SubscribeCallback subscribeCallback = null;
		private GroupNode groupNode = null;
		private UserStateCallback userStateCallback = null;
		private AppVersionCallback appVersionCallback = null;
		GET_TYPE getType = GET_TYPE.GET_TYPE_UNKNOW;
		String url;
		String param;
		/**
		 * Null except for subscription add and remove, where it is the caller's list handed back
		 * unchanged.
		 */
		private List<CameraNode> subscribeCameraList = null;

		public FetchGroupAndCameraThread(String url, AppVersionCallback appVersionCallback) {
			this.appVersionCallback = appVersionCallback;
			this.url = url;
			// An empty param makes sendPost skip the request body.
			this.param = "";
			this.getType = GET_TYPE.GET_TYPE_APP_VERSION;
		}
		public FetchGroupAndCameraThread(String url, String param,String camName, NetWorkCallback callback) {
			this.callback = callback;
			this.url = url;
			this.param = param;
			this.getType = GET_TYPE.GET_TYPE_SEARCH_CAMERA;
		}
		public FetchGroupAndCameraThread(String url, String param, UserStateCallback userStateCallback) {
			this.userStateCallback = userStateCallback;
			this.url = url;
			this.param = param;
			this.getType = GET_TYPE.GET_TYPE_USER_STATE;
		}
		public FetchGroupAndCameraThread(String url, String param, NetWorkCallback callback) {
			this.callback = callback;
			this.url = url;
			this.param = param;
			this.getType = GET_TYPE.GET_TYPE_GROUP;
		}

		public FetchGroupAndCameraThread(String url, String param, GroupNode groupNode, NetWorkCallback callback) {
			this.groupNode = groupNode;
			this.callback = callback;
			this.url = url;
			this.param = param;
			this.getType = GET_TYPE.GET_TYPE_CAMERA;
		}
		public FetchGroupAndCameraThread(String url, String param, ServerSiteListCallback serverSiteListCallback) {
			this.serverSiteListCallback = serverSiteListCallback;
			this.url = url;
			this.param = param;
			this.getType = GET_TYPE.GET_TYPE_SERVER_SITE;
		}
		public FetchGroupAndCameraThread(String url, String param, CameraSnapshotCallback cameraSnapshotCallback) {
			this.cameraSnapshotCallback = cameraSnapshotCallback;
			this.url = url;
			this.param = param;
			this.getType = GET_TYPE.GET_TYPE_CAMERA_SNAPSHOT;
		}
		public FetchGroupAndCameraThread(String url, String param, ChangedPasswordCallback changedPasswordCallback) {
			this.changedPasswordCallback = changedPasswordCallback;
			this.url = url;
			this.param = param;
			this.getType = GET_TYPE.GET_TYPE_CHANGED_PASSWORD;
		}
		public FetchGroupAndCameraThread(String url, String param, UserInfoCallback userInfoCallback) {
			this.userInfoCallback = userInfoCallback;
			this.url = url;
			this.param = param;
			this.getType = GET_TYPE.GET_TYPE_USER_INFO;
		}
		/**
		 * Unlike the other constructors, the caller chooses the type here. Only
		 * GET_TYPE_SUBSCRIBE_LIST, _ADD and _REMOVE lead to a subscribeCallback call in run().
		 */
		public FetchGroupAndCameraThread(String url, String param, GET_TYPE getType,List<CameraNode> subscribeCameraList,SubscribeCallback subscribeCallback) {
			this.subscribeCallback = subscribeCallback;
			this.url = url;
			this.param = param;
			this.subscribeCameraList = subscribeCameraList;
			this.getType = getType;
		}
		@Override
		public void run() {
			// sendPost returns "" when nothing could be read, so an empty res is how every branch
			// below detects a failed request.
			String res = sendPost(url, param);
			Log.d(TAG,"res:"+res);
            // These lists start empty and are filled as parsing goes, so callbacks always get
            // non-null lists, holding whatever entries were parsed before any error.
            ArrayList<CameraNode> cameraList = new ArrayList<CameraNode>();
            ArrayList<GroupNode> groupNodeList = new ArrayList<GroupNode>();
            ArrayList<ServerSite> serverList = new ArrayList<ServerSite>();
			JSONObject groupCamObj = null;
			JSONArray groupCamArry = null;
			JSONArray groupArry = null;
			int total_length = -1;
			switch (getType) {
				case GET_TYPE_UNKNOW:
					break;
				// Clearing res on a parse error makes responseEmpty true. For example, "1" reports
				// (true, false), "abc" reports (false, true) and "" reports (false, true).
				case GET_TYPE_USER_STATE:
					if(!res.isEmpty()){
						int userStateCode = 0;
						try {
							userStateCode = Integer.valueOf(res);
						}catch (Exception ex){
							res = "";
						}
						if(this.userStateCallback!=null){
							this.userStateCallback.userStateFinished((userStateCode==1)?true:false,res.isEmpty());
						}
					}else{
						if(this.userStateCallback!=null){
							this.userStateCallback.userStateFinished(false,res.isEmpty());
						}
					}
					break;
				case GET_TYPE_SUBSCRIBE_ADD:
				case GET_TYPE_SUBSCRIBE_REMOVE:
					// resultCode stays -1 unless the body is an integer. For example, "0" gives
					// finished true; "2" gives false with responseEmpty false; "x" gives false
					// with responseEmpty true.
					if(!res.isEmpty()){
						int resultCode = -1;
						try {
							resultCode = Integer.valueOf(res);
						}catch (Exception ex){
							res = "";
						}
						if(this.subscribeCallback!=null){
							if(getType == GET_TYPE.GET_TYPE_SUBSCRIBE_ADD){
								this.subscribeCallback.addSubscribeFinished(this.subscribeCameraList,(resultCode==0)?true:false,res.isEmpty());
							}else{
								this.subscribeCallback.removeSubscribeFinished(this.subscribeCameraList,(resultCode==0)?true:false,res.isEmpty());
							}
						}
					}else{
						if(this.subscribeCallback!=null){
							if(getType == GET_TYPE.GET_TYPE_SUBSCRIBE_ADD){
								this.subscribeCallback.addSubscribeFinished(this.subscribeCameraList,false,res.isEmpty());
							}else{
								this.subscribeCallback.removeSubscribeFinished(this.subscribeCameraList,false,res.isEmpty());
							}
						}
					}
					break;
				case GET_TYPE_GROUP:
					try {
						// An empty or malformed body throws here and is caught. The finally block
						// still reports the groups parsed so far, which is none for an empty body.
						groupArry = new JSONArray(res);
						int length = groupArry.length();
						for (int i = 0; i < length; i++) {
							JSONObject groupObj = groupArry.getJSONObject(i);
							String group_id = groupObj.getString("GroupID");
							String group_name = groupObj.getString("GroupName");
							GroupNode groupNode = new GroupNode(group_id, group_name);
							groupNodeList.add(groupNode);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.callback != null) {
							this.callback.groupNodeListReady(groupNodeList,res.isEmpty());
						}
					}
					break;
				// These three types share the camera-entry parsing. Only GET_TYPE_CAMERA expects
				// an object holding a "camera" array and an optional "group" array.
				case GET_TYPE_SUBSCRIBE_LIST:
				case GET_TYPE_SEARCH_CAMERA:
				case GET_TYPE_CAMERA:
					try {
						if (getType == GET_TYPE.GET_TYPE_CAMERA) {
							groupCamObj = new JSONObject(res);
							groupCamArry = groupCamObj.getJSONArray("camera");
						} else {
							// Only a '[' at the first character counts as an array. Any other body
							// must be a single JSON object, which is wrapped as a one-element
							// array, so a search that finds one camera still yields a list of one.
							int firstIndex = res.indexOf('[');
							if (firstIndex == 0) {
								groupCamArry = new JSONArray(res);
							} else {
								groupCamArry = new JSONArray();
								JSONObject searchObj = new JSONObject(res);
								groupCamArry.put(searchObj);
							}
						}
						total_length = 0;
						if (groupCamArry != null) {
							total_length = groupCamArry.length();
						}
						for (int i = 0; i < total_length; i++) {
							JSONObject cameraObj = groupCamArry.getJSONObject(i);
							// DevChannelID, CamState and CamName are required; a missing one
							// throws, which ends the loop and keeps the cameras added before it.
							// DevID, ChannelID and GroupName may be absent and fall back to "".
							String devChnId = cameraObj.getString("DevChannelID");
							String devId = "";
							if (cameraObj.has("DevID")) {
								devId = cameraObj.getString("DevID");
							}
							String chnId = "";
							if (cameraObj.has("ChannelID")) {
								chnId = cameraObj.getString("ChannelID");
							}
							String camState = cameraObj.getString("CamState");
							String camName = cameraObj.getString("CamName");
							String group_name = "";
							if(cameraObj.has("GroupName")){
								group_name = cameraObj.getString("GroupName");
							}
							// An entry's own GroupID wins. Otherwise cameras fetched for a group
							// take that group's id, and search or subscription results, which have
							// no groupNode, get "".
							String group_id = (this.groupNode != null) ? this.groupNode.id : "";
							if(cameraObj.has("GroupID")){
								group_id = cameraObj.getString("GroupID");
							}
							CameraNode cameraNode = new CameraNode(devChnId, devId,chnId,camState,camName,group_id,group_name);
							cameraList.add(cameraNode);
						}
						// groupCamObj is set only on the GET_TYPE_CAMERA path, so only group-info
						// replies yield subgroups.
						if (groupCamObj != null && groupCamObj.has("group")) {
							groupArry = groupCamObj.getJSONArray("group");
							int length = groupArry.length();
							for (int i = 0; i < length; i++) {
								JSONObject groupObj = groupArry.getJSONObject(i);
								String group_id = groupObj.getString("GroupID");
								String group_name = groupObj.getString("GroupName");
								GroupNode groupNode = new GroupNode(group_id, group_name);
								groupNodeList.add(groupNode);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs even after a parse error. Subscription lists go to
						// subscribeCallback; camera and search results go to callback with
						// this.groupNode, which is null for a search.
						if(getType == GET_TYPE.GET_TYPE_SUBSCRIBE_LIST){
							if(this.subscribeCallback!=null){
								this.subscribeCallback.getSubscribeList(cameraList,res.isEmpty());
							}
						}else if (this.callback != null) {
							this.callback.groupCameraListReady(this.groupNode, cameraList, groupNodeList,res.isEmpty());
						}
					}
					break;
				case GET_TYPE_SERVER_SITE:
					try {
						// Every entry needs all five keys. The first entry missing one ends
						// parsing, and the sites read before it are still reported.
						JSONArray serverArry = new JSONArray(res);
						int length = serverArry.length();
						for (int i = 0; i < length; i++) {
							JSONObject groupObj = serverArry.getJSONObject(i);
							String username = groupObj.getString("UserName");
							String server_name = groupObj.getString("ServerName");
							String server_network_ip = groupObj.getString("IPAddress");
							String server_port = groupObj.getString("Port");
							String server_httpport = groupObj.getString("HttpPort");
							ServerSite serverNode = new ServerSite(username,server_name,server_network_ip,server_port,server_httpport,true);
							serverList.add(serverNode);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.serverSiteListCallback != null) {
							this.serverSiteListCallback.serverSiteListReady(serverList,res.isEmpty());
						}
					}
					break;
				case GET_TYPE_CAMERA_SNAPSHOT:
					if(this.cameraSnapshotCallback!=null){
						// The raw body is passed as the URL, and responseEmpty is simply whether
						// it is empty.
						this.cameraSnapshotCallback.cameraSnapshotUrlReady(res,res.isEmpty());
					}
					break;
				case GET_TYPE_CHANGED_PASSWORD:
					// Stays -1 for an empty or non-numeric body; in the second case res is
					// cleared, so responseEmpty is true as well.
					int resultCode = -1;
					if(!res.isEmpty()){
						try {
							resultCode = Integer.valueOf(res);
						}catch (Exception ex){
							res = "";
						}
					}
					if(this.changedPasswordCallback!=null){
						this.changedPasswordCallback.changedPassword(resultCode,res.isEmpty());
					}
					break;
				case GET_TYPE_APP_VERSION:
					// Created before parsing so the callback always receives an object. Keys are
					// read in order, so a missing key leaves it and the later ones at their
					// defaults.
					AppVersion appVersion = new AppVersion();
					try {
						JSONObject userInfo = new JSONObject(res);
						appVersion.appVersion = userInfo.getString("Version");
						appVersion.url = userInfo.getString("URL");
						appVersion.changelog = userInfo.getString("Changelog");
						appVersion.isforceUpdate = userInfo.getString("IsForce");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.appVersionCallback != null) {
							this.appVersionCallback.version(appVersion,res.isEmpty());
						}
					}
					break;
				case GET_TYPE_USER_INFO:
					// Keys are read in order, and the first missing required key leaves it and all
					// later fields null; FirstLogin alone is optional.
					UserInfo userInfo = new UserInfo();
					try {
						JSONObject userInfoJSONObj = new JSONObject(res);
						userInfo.UserID = userInfoJSONObj.getString("UserID");
						userInfo.UserName = userInfoJSONObj.getString("UserName");
						userInfo.NickName = userInfoJSONObj.getString("NickName");
						userInfo.Gender = userInfoJSONObj.getString("Gender");
						userInfo.Email = userInfoJSONObj.getString("Email");
						userInfo.Phone_num = userInfoJSONObj.getString("Phone_num");
						userInfo.Organization = userInfoJSONObj.getString("Organization");
						userInfo.Description = userInfoJSONObj.getString("Description");
						userInfo.RealVideo = userInfoJSONObj.getString("RealVideo");
						userInfo.Playback = userInfoJSONObj.getString("Playback");
						userInfo.Download = userInfoJSONObj.getString("Download");
						userInfo.PTZ = userInfoJSONObj.getString("PTZ");
						if(userInfoJSONObj.has("FirstLogin")){
							userInfo.FirstLogin = userInfoJSONObj.getString("FirstLogin");
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.userInfoCallback != null) {
							this.userInfoCallback.userInfo(userInfo,res.isEmpty());
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * A form value in UTF-8 URL encoding, so "&", "=", spaces and Chinese text reach the server as
	 * typed.
	 */
	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback that returns
			// the value unencoded is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Returns the whole reply body as one string. On any exception it returns what was read so
	 * far, which is "" when the failure came before reading.
	 */
	private String sendPost(String url, String param) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 设置通用的请求属性
			conn.setReadTimeout(10*1000);
			// Connecting may take at most 3 s and each read at most 10 s. A timeout throws and is
			// caught below, leaving the result empty or partial.
			conn.setConnectTimeout(3*1000);
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			if(!param.isEmpty()) {
				out = new PrintWriter(conn.getOutputStream());
				// 发送请求参数
				out.print(param);
				// flush输出流的缓冲
				out.flush();
			}
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			// Lines are joined with no separator, so a numeric reply ending in a newline still
			// parses as an integer in run().
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			// Closes whichever streams were opened. An IOException while closing is only printed,
			// and the result read so far is still returned.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

}
