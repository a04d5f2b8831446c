/*
 * Keeps a local copy of the user's subscribed cameras, as a list plus a map keyed by each node's
 * getDevChnIdAndGroupId(), and relays subscription changes to registered listeners. setContext
 * clears the copy and asks CloudServer for the current list. Add and remove requests also go to
 * CloudServer, and every answer comes back through the shared subscribeCallback. That callback
 * updates the copy under this instance's monitor, then calls each listener on a snapshot of
 * callbackList. One instance is created lazily under a static lock.
 */
package com.sydarex.service;

import android.content.Context;

import com.sydarex.cloud.CloudServer;
import com.sydarex.cloud.CloudServer.CameraNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SubscribeService {
	private static final String TAG = "SubscribeService";
	/**
	 * Guards only the lazy creation in getInstance; list and map updates synchronize on the
	 * instance itself instead.
	 */
	private static final Object lock = new Object();
	private static SubscribeService instance = null;
	
	public static final String General_CameraList = "cameraList";
	public static final String General_SubscribeInfo = "SubscribeInfo";
	public static final String General_devId = "devId";
	public static final String General_devChnId = "devChnId";
	public static final String General_chnId = "chnId";
	public static final String General_camName = "camName";
	public static final String General_groupName = "groupName";
	
	private Context context;
	private String userName;
	
	private List<CameraNode> cameraNodeList = new ArrayList<CameraNode>();
	/**
	 * Holds the same CameraNode objects that cameraNodeList holds, so a key is present here
	 * exactly when its node is in the list.
	 */
	private final Map<String, CameraNode> devChnId2Camnode = new HashMap<String, CameraNode>();
	private final LinkedList<SubscribeChangedCallback> callbackList = new LinkedList<SubscribeChangedCallback>();

	public static SubscribeService getInstance() {
		synchronized(lock) {
			if (instance == null)
				instance = new SubscribeService();
			return instance;
		}
	}
	
	private SubscribeService() {
	}
	
	/**
	 * Resets the local copy and starts a fetch, so isSubscribe answers false for every id until
	 * the server's list arrives.
	 */
	public void setContext(Context c, String userName) {
		this.context = c;
		this.userName = userName;
		init();
	}
	
	public void addSubscribeChangedCallback(SubscribeChangedCallback callback) {
		synchronized(callbackList) {
			callbackList.add(callback);
		}
	}
	
	public void removeSubscribeChangedCallback(SubscribeChangedCallback callback) {
		synchronized(callbackList) {
			callbackList.remove(callback);
		}
	}
	
	public boolean isSubscribe(String devChnGroupId) {
		// Read under the monitor that the server callbacks hold while they clear and refill the map.
		synchronized(this) {
			return devChnId2Camnode.containsKey(devChnGroupId);
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later refills and removals, and
	 * this read does not take the instance monitor.
	 */
	public List<CameraNode> getCameraNodeList() {
		return cameraNodeList;
	}
	
	private void fetchSubscribeList() {
		CloudServer cloudServer =  CloudServer.getInstance();
		cloudServer.getSubscribeList(subscribeCallback);
	}
	
	/**
	 * Replaces the whole copy with fresh subscribed nodes, keeping only the first node per key;
	 * for input keys A, A, B the list ends with two nodes.
	 */
	private void addSubscribeInner(List<CameraNode> cameraList) {
		synchronized(this) {
			cameraNodeList.clear();
			devChnId2Camnode.clear();
			for(int i=0; i < cameraList.size(); i++) {
				CameraNode node = cameraList.get(i);
				if (!devChnId2Camnode.containsKey(node.getDevChnIdAndGroupId())) {
					CameraNode cameraNode =  new CameraNode(node.devChnId, node.devId, node.chnId, node.camState, 
							node.camName, node.groupId, node.groupName);
					cameraNode.setSubscribe(true);
					cameraNodeList.add(cameraNode);
					devChnId2Camnode.put(node.getDevChnIdAndGroupId(), cameraNode);
				}
			}
		}
	}
	
	/**
	 * Adds one copied node marked subscribed, and does nothing if its key is already present.
	 */
	private void addSubscribeInner(CameraNode node) {
		synchronized(this) {
			if (!devChnId2Camnode.containsKey(node.getDevChnIdAndGroupId())) {
				CameraNode cameraNode =  new CameraNode(node.devChnId, node.devId, node.chnId, node.camState, 
						node.camName, node.groupId, node.groupName);
				cameraNode.setSubscribe(true);
				cameraNodeList.add(cameraNode);
				devChnId2Camnode.put(node.getDevChnIdAndGroupId(), cameraNode);
			}
		}
	}
	
	/**
	 * Drops the key, then removes only the first list entry that isSameCamera matches; the break
	 * is required because l was read before the removal and a further pass could index past the
	 * shortened list.
	 */
	private void removeSubscribeInner(CameraNode node) {
		synchronized(this) {
			if (devChnId2Camnode.containsKey(node.getDevChnIdAndGroupId())) {
				devChnId2Camnode.remove(node.getDevChnIdAndGroupId());
				int l = cameraNodeList.size();
				for(int i=0; i < l; i++) {
					if (node.isSameCamera(cameraNodeList.get(i))) {
						cameraNodeList.remove(i);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the node in a one-element list; the local copy changes only when CloudServer later
	 * reports success.
	 */
	public void addSubscribe(CameraNode node) {
		List<CameraNode> cameraList = new ArrayList<CameraNode>();
		cameraList.add(node);
		addSubscribeList(cameraList);
	}
	
	public void removeSubscribe(CameraNode node) {
		List<CameraNode> cameraList = new ArrayList<CameraNode>();
		cameraList.add(node);
		removeSubscribeList(cameraList);
	}
	
	public void addSubscribeList(List<CameraNode> cameraList) {
		CloudServer cloudServer =  CloudServer.getInstance();
		cloudServer.addSubscribeList(cameraList, subscribeCallback);
	}
	
	public void removeSubscribeList(List<CameraNode> cameraList) {
		CloudServer cloudServer =  CloudServer.getInstance();
		cloudServer.removeSubscribeList(cameraList, subscribeCallback);
	}
	
	/**
	 * Refetches the full list, which replaces every node and so refreshes fields such as camState.
	 */
	public void refCameraState() {
		fetchSubscribeList();
	}
	
	private void init() {
		synchronized(this) {
			cameraNodeList.clear();
			devChnId2Camnode.clear();
		}
		fetchSubscribeList();
	}
	
	public interface SubscribeChangedCallback {
		public void subscribeListChanged(List<CameraNode> cameraList);
		public void addSubscribeFinished(List<CameraNode> cameraList, boolean succeed, boolean responseEmpty);
		public void removeSubscribeFinished(List<CameraNode> cameraList, boolean succeed, boolean responseEmpty);
	}
	
	/**
	 * Shared by fetch, add and remove requests, so listeners hear about every server answer, not
	 * just their own requests.
	 */
	private CloudServer.SubscribeCallback subscribeCallback = new CloudServer.SubscribeCallback() {
		@Override
		public void getSubscribeList(List<CameraNode> cameraList, boolean responseEmpty) {
		    addSubscribeInner(cameraList);
			synchronized(callbackList) {
				for(SubscribeChangedCallback callback : new ArrayList<SubscribeChangedCallback>(callbackList)) {
					callback.subscribeListChanged(cameraNodeList);
				}
			}
		}
		
		@Override
		public void addSubscribeFinished(List<CameraNode> cameraList, boolean succeed, boolean responseEmpty) {
			// On failure the local copy is left as it was, but listeners are still called with
			// succeed set to false.
			if(succeed) {
				for(int i=0; i < cameraList.size(); i++) {
					CameraNode node = cameraList.get(i);
					addSubscribeInner(node);
				}
			}
			// Listeners run while holding the callbackList lock, so a listener that adds or
			// removes itself from another thread waits until the loop ends; the loop runs over a
			// copy, so one that does so inside its callback on this thread skips no listener.
			synchronized(callbackList) {
				for(SubscribeChangedCallback callback : new ArrayList<SubscribeChangedCallback>(callbackList)) {
					callback.addSubscribeFinished(cameraList, succeed, responseEmpty);
				}
			}
		}
		
		@Override
		public void removeSubscribeFinished(List<CameraNode> cameraList, boolean succeed, boolean responseEmpty) {
			// Mirrors addSubscribeFinished: the copy changes only on success, while listeners
			// always receive the original request list and flags.
			if(succeed) {
				for(int i=0; i < cameraList.size(); i++) {
					CameraNode node = cameraList.get(i);
					removeSubscribeInner(node);
				}
			}
			synchronized(callbackList) {
				for(SubscribeChangedCallback callback : new ArrayList<SubscribeChangedCallback>(callbackList)) {
					callback.removeSubscribeFinished(cameraList, succeed, responseEmpty);
				}
			}
		}
	};
}
