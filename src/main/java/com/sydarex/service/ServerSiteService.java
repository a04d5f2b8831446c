/*
 * Keeps the app-wide list of server sites, the index of the selected one and the current user's
 * credentials, and moves both to and from private SharedPreferences. initServerSite rebuilds the
 * list from a JSON array stored under "server", and saveServerSite writes it back, flagging the
 * selected entry; initUserInfo and saveUserInfo do the same for the user fields in a separate
 * "UserInfo" store. List edits lock on the list itself and shift the selected index so it keeps
 * pointing at a valid site. getPassWord hands out an MD5 hex digest of the stored password, and
 * getOriginPassword the plain text.
 */
package com.sydarex.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.sydarex.BaseApplication;
import com.sydarex.cloud.CloudServer;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSiteService {
	private static final Object lock = new Object();
	private static ServerSiteService instance = null;
	/**
	 * Index into serverList of the chosen site, or -1 when none is chosen; getServerSite turns -1
	 * into null.
	 */
	private int selected = -1;
	private String nickName = "";
	private String userName = "";
	private String passWord = "";
	private boolean preLogined = false;
	private boolean savePassword = false;
	
	/**
	 * Guarded by its own monitor rather than by lock; each method here that touches it
	 * synchronizes on it.
	 */
	final private ArrayList<CloudServer.ServerSite> serverList = new ArrayList<CloudServer.ServerSite>();
	
	/**
	 * Lazily creates the single instance under lock, so concurrent first calls still share one
	 * object.
	 */
	public static ServerSiteService getInstance(){
		synchronized(lock){
			if(instance == null){
				instance = new ServerSiteService();
			}
			return instance;
		}
	}
	
	private ServerSiteService(){
		
	}


	public void initServerSite()
	{
		try
		{
			SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("ServerInfo", Context.MODE_PRIVATE);
			// A missing key yields an empty array, so nothing is loaded and selected is set to -1.
			String serverJsonStr = sp.getString("server", "[]");
			JSONArray serverJsonArray = new JSONArray(serverJsonStr);
			int count = serverJsonArray.length();
			// Shadows the field until the loop ends; if several entries carry selected=true the
			// last one wins, e.g. flags on entries 0 and 2 select 2.
			int selected = -1;
			for(int i = 0; i < count; i++)
			{
				JSONObject obj = serverJsonArray.getJSONObject(i);
				String ip = obj.getString("ip");
				String port = obj.getString("port");
				String name = obj.getString("name");
				
				// Entries without httpport fall back to 80, and entries without remote or selected
				// fall back to false.
				String httpPort = "80";
				if(obj.has("httpport"))
				{
					httpPort = obj.getString("httpport");
				}
				
				boolean isRemote = false;
				if(obj.has("remote"))
				{
					isRemote = obj.getBoolean("remote");
				}
				
				boolean isSelected = false;
				if(obj.has("selected"))
				{
					isSelected = obj.getBoolean("selected");
				}
				
				if(isSelected)
				{
					selected = i;
				}
				
				CloudServer.ServerSite site = new CloudServer.ServerSite("", name, ip, port, httpPort, isRemote);
				// Appends, so any sites already in the list stay ahead of the loaded ones and the
				// loaded index i lines up only when the list started empty.
				addServerSite(site);
			}
			setSelected(selected);
		}
		catch(Exception e)
		{
			// A malformed entry, e.g. one lacking ip, port or name, ends the loop here; sites
			// added before it stay, but setSelected is skipped.
			e.printStackTrace();
		}
		
	}
	
	public void saveServerSite()
	{
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("ServerInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		try
		{
			JSONArray serverJsonArray = new JSONArray();
			int count = count();
			for(int i = 0; i < count; i++)
			{
				JSONObject obj = getServerSite(i).toJsonObj();
				// Only the selected entry gets the flag; initServerSite treats the others as
				// unselected by default.
				if(getSelectedIndex() == i)
				{
					obj.put("selected", true);
				}
				serverJsonArray.put(obj);
			}
			editor.putString("server", serverJsonArray.toString());	
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void initUserInfo()
	{
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		savePassword = sp.getBoolean("cbrp", false);
		userName = sp.getString("username", "");
		// The nick name always mirrors the user name, here and in setUserName.
		nickName = userName;
		passWord = sp.getString("password", "");
		preLogined = sp.getBoolean("isLogin", false);
	}
	
	public void saveUserInfo()
	{
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("cbrp", savePassword);
		editor.putString("username", userName);
		// The password is kept only when the user asked to save it, or while a signed-in session is
		// to be resumed at the next start (the service signs in again with it).
		editor.putString("password", savePassword || preLogined ? passWord : "");
		editor.putBoolean("isLogin", preLogined);
		editor.commit();
	}
	
	public void addServerSite(CloudServer.ServerSite serverSite)
	{
		synchronized(serverList){
			serverList.add(serverSite);
		}
	}
	
	public void addServerSite(int pos, CloudServer.ServerSite serverSite)
	{
		synchronized(serverList){
			serverList.add(pos, serverSite);
		}
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
		nickName = userName;
	}
	public void setPassWord(String passWord)
	{
		this.passWord = passWord;
	}
	public void setPreLogined(boolean preLogined)
	{
		this.preLogined = preLogined;
	}
	public boolean isPreLogined()
	{
		return this.preLogined;
	}
	
	public boolean isSavePassword()
	{
		return savePassword;
	}

	public void setSavePassword(boolean savePassword)
	{
		this.savePassword = savePassword;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getPassWord()
	{
		// Callers get the digest, not the stored text.
		return md5(passWord);
	}

	public String getOriginPassword()
	{
		return passWord;
	}

	public void removeServerSite(int pos)
	{
		synchronized(serverList)
		{
			// Out-of-range positions are ignored.
			if(pos < serverList.size() && pos >= 0)
			{
				serverList.remove(pos);
				// Removing a site before the selection shifts it down one, e.g. selected 3 and pos
				// 1 gives 2; removing the selected site leaves the index on its successor.
				if(pos < selected)
				{
					selected--;
				}
				// Wraps to the first site when the index fell off the end, e.g. three sites,
				// selected 2, remove 2: size 2, so selected becomes 0.
				if(selected >= serverList.size())
				{
					selected = 0;
				}
				if(serverList.size() == 0)
				{
					selected = -1;
				}
			}
		}
	}

	public void updateServerSite(int pos, CloudServer.ServerSite serverSite)
	{
		synchronized(serverList)
		{
			if(pos < serverList.size() && pos >= 0)
			{
				serverList.set(pos, serverSite);
			}
		}
	}

	public void setSelected(int selected)
	{
		this.selected = selected;
	}
	
	public CloudServer.ServerSite getSelectedSite()
	{
		return getServerSite(selected);
	}

	public int getSelectedIndex()
	{
		return selected;
	}

	public void removeAllRemoteSite()
	{
		synchronized (serverList)
		{
			int count = serverList.size();
			for(int i = 0; i < count; i++)
			{
				if(serverList.get(i).isRemote)
				{
					serverList.remove(i);
					if(i < selected)
					{
						selected--;
					}
					// Steps back so the element that slid into slot i is checked next, and count
					// follows the shrunken list.
					i--;
					count--;
				}
			}
			if(selected >= serverList.size())
			{
				selected = 0;
			}
			if(serverList.size() == 0)
			{
				selected = -1;
			}
		}
	}

	public CloudServer.ServerSite getServerSite(int pos)
	{
		CloudServer.ServerSite site = null;
		// Negative positions, including -1 for no selection, give null; a position at or past the
		// end makes ArrayList.get throw.
		if(pos >= 0)
		{
			synchronized(serverList){
				site = serverList.get(pos);
			}
		}
		return site;
	}
	
	public int count(){
		synchronized(serverList){
			return serverList.size();
		}
	}
	
	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of the input; "" if hashing fails.
	 */
	public static String md5(String input) {
		byte binaryData[];
	    try {
	          binaryData = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
	    } catch (Exception e) {
	          e.printStackTrace();
	          return "";
	    }
	    StringBuilder buf = new StringBuilder(binaryData.length * 2);
	    for (int i = 0; i < binaryData.length; i++) {
	          // Upper nibble first: the byte is sign-extended, so the mask brings it back to
	          // 0..15; the do-while then runs once more for the lower nibble, e.g. byte 0xA3
	          // yields "a3".
	          int halfbyte = (binaryData[i] >>> 4) & 0x0F;
	          int two_halfs = 0;
	          do {
	               if ((0 <= halfbyte) && (halfbyte <= 9))
	                    buf.append((char) ('0' + halfbyte));
	               else
	                    buf.append((char) ('a' + (halfbyte - 10)));
	               halfbyte = binaryData[i] & 0x0F;
	          } while (two_halfs++ < 1);
	    }
	    return buf.toString();
	}
}
