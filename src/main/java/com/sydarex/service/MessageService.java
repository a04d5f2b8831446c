/*
 * Keeps one process-wide store of event messages for the current user: an SQLite table in a
 * per-user file, read newest-first through a cache that grows 50 rows at a time. setContext must
 * run before any call that touches dbHelper; count and unReadCount alone tolerate it being null.
 * Methods that change data update the cache and the table together while holding the instance
 * lock, then release it and notify every registered EventChangedCallback under the callback list's
 * own lock. DataHelper runs the SQL, SQHelper creates or rebuilds the table, and MessageInfo maps
 * one row to and from ContentValues.
 */
package com.sydarex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sydarex.R;
import com.sydarex.cloud.CloudStructs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MessageService {
	/**
	 * Page size used by queryMessage; each page asks the table for at most this many rows.
	 */
	public static final int QueryMax = 50;
	private static final Object lock = new Object();
	private static MessageService instance = null;
	/**
	 * Creates the single instance lazily; the static lock makes two threads calling first at once
	 * get the same object.
	 */
	public static MessageService getInstance(){
		synchronized(lock){
			if(instance == null)
				instance = new MessageService();
			return instance;
		}
	}
	
	/**
	 * Listeners get an id when a single row changed, or -1 when several rows may have changed at
	 * once.
	 */
	public interface EventChangedCallback {
		public void eventAdded(long id);
		public void eventModified(long id);
		public void eventRemoved(long id);
	}
	private MessageService(){
		
	}
	
	private DataHelper dbHelper = null;
	/**
	 * Cache of rows ordered by _id descending; it must stay an exact prefix of that order because
	 * its size is used as the offset of the next page.
	 */
	private List<MessageInfo> messageList = new ArrayList<MessageInfo>();
	private String userName = "";
	/**
	 * Guarded by its own monitor rather than by this, so listeners are notified without the data
	 * lock held.
	 */
	private final LinkedList<EventChangedCallback> callbackList = new LinkedList<EventChangedCallback>();
	
	/**
	 * 添加事件回调
	 * 
	 * @param callbackFunction
	 */
	public void addEventCallback(EventChangedCallback callbackFunction) {
		synchronized (callbackList) {
			callbackList.add(callbackFunction);
		}
	}

	/**
	 * 移除事件回调
	 * 
	 * @param callbackFunction
	 */
	public void removeEventCallback(EventChangedCallback callbackFunction) {
		synchronized (callbackList) {
			callbackList.remove(callbackFunction);
		}
	}
	
	public void setContext(Context context, String userName){
		synchronized(this){
			// Switching user closes the old database and drops its cached messages first; each user
			// gets its own file named from userName plus DB_NAME.
			if(dbHelper != null){
				close();
			}
			messageList.clear();
			dbHelper = new DataHelper(context, userName);
			this.userName = userName;
		}
	}
	
	public int count(){
		synchronized(this){
			// Returns 0 before setContext has been called, or after close, instead of failing.
			return dbHelper == null ? 0 : dbHelper.count();
		}
	}
	
	public int unReadCount(){
		synchronized(this){
			return dbHelper == null ? 0 : dbHelper.unReadCount();
		}
	}
	
	/**
	 * Leaves dbHelper null, so calls other than count and unReadCount need setContext to open a
	 * database again.
	 */
	public void close(){
		synchronized(this){
			if(dbHelper != null) dbHelper.close();
			dbHelper = null;
		}
	}
	
	/**
	 * 取得全部事件的MessageInfo对象函数(需要下标号)
	 * 
	 * @param index
	 *            : 事件位置下标
	 * @return
	 */
	public MessageInfo getMessageByIndex(int index) {
		synchronized(this){
			// Loads pages until the cache reaches the index or a page comes back empty. With an
			// empty cache, index 120 loads offsets 0, 50 and 100, giving 150 entries; if only 110
			// rows exist the loop stops at 110 and get throws IndexOutOfBoundsException, so
			// callers keep index below count().
			while(index >= messageList.size() && queryMessage()){}
			return messageList.get(index);
		}
	}
	
	/**
	 * 通过ID获取消息
	 * 
	 * @param id
	 *            消息ID
	 * @return
	 */
	public MessageInfo getMessageById(long id) {
		synchronized(this){
			// Reads straight from the table, bypassing the cache, so it also finds rows not yet
			// paged in.
			return dbHelper.getMessageById(id);
		}
	}
	
	/**
	 * 命令用户删除指定消息
	 * 
	 * @param indexs
	 */
	public void deleteMessageList(List<Integer> indexs) {
		synchronized (this) {
			// The whole cache is dropped because removing rows shifts every later position; the
			// next getMessageByIndex reloads from offset 0.
			messageList.clear();
			// All positions are resolved to ids before the first deletion shifts the rows.
			List<Long> ids = new ArrayList<Long>();
			for(int i=0; i<indexs.size(); i++){
				int index = indexs.get(i);
				MessageInfo msg = dbHelper.getMessageByIndex(index);
				if (msg != null) {
					ids.add(msg.getId());
				}
			}
			for (long id : ids) {
				dbHelper.delMessage(id);
			}
		}
		// Runs after the data lock is released; -1 is passed because several rows may have
		// changed.
		synchronized (callbackList) {
			int count = callbackList.size();
			for (int i = 0; i < count; i++) {
				callbackList.get(i).eventModified(-1);
			}
		}
	}
	
	/**
	 * 将消息列表标记为已读
	 * 
	 * @param indexList
	 */
	public void makeMessageListRead(List<Integer> indexList) {
		synchronized (this) {
			for (int i = 0; i < indexList.size(); i++) {
				int index = indexList.get(i);
				// Positions not yet cached are skipped here but still marked in the table below,
				// since both use the same newest-first position.
				if (index < messageList.size()) {
					MessageInfo message = messageList.get(index);
					message.setIsRead(true);
				}
				// Each index costs a one-row query that turns its position into an id before the
				// update.
				MessageInfo msg = dbHelper.getMessageByIndex(index);
				if (msg != null) {
					dbHelper.makeMessageRead(msg.getId());
				}
			}
		}
		synchronized (callbackList) {
			int count = callbackList.size();
			for (int i = 0; i < count; i++) {
				callbackList.get(i).eventModified(-1);
			}
		}
	}
	
	/**
	 * 命令用户删除指定消息
	 * 
	 * @param id
	 */
	public void deleteMessageById(long id) {
		synchronized (this) {
			// Removing only the matching entry keeps the cache a prefix, because the row leaves
			// the table at the same place.
			for (int i = 0; i < messageList.size(); i++) {
				if (id == messageList.get(i).getId()) {
					messageList.remove(i);
					break;
				}
			}
			dbHelper.delMessage(id);
		}
		synchronized (callbackList) {
			int count = callbackList.size();
			for (int i = 0; i < count; i++) {
				callbackList.get(i).eventRemoved(id);
			}
		}
	}
	
	public void makeMessageReadById(long id) {
		synchronized (this) {
			for (int i = 0; i < messageList.size(); i++) {
				if (id == messageList.get(i).getId()) {
					messageList.get(i).setIsRead(true);
					break;
				}
			}
			dbHelper.makeMessageRead(id);
		}
		synchronized (callbackList) {
			int count = callbackList.size();
			for (int i = 0; i < count; i++) {
				callbackList.get(i).eventModified(id);
			}
		}
	}
	
	public void makeAllMessagesRead() {
		synchronized (this) {
			for (int i = 0; i < messageList.size(); i++) {
				messageList.get(i).setIsRead(true);
			}
			// One UPDATE covers rows that were never paged into the cache.
			dbHelper.makeAllMessagesRead();
		}
		synchronized (callbackList) {
			int count = callbackList.size();
			for (int i = 0; i < count; i++) {
				callbackList.get(i).eventModified(-1);
			}
		}
	}
	
	public void deleteAllMessages() {
		synchronized (this) {
			messageList.clear();
			dbHelper.delAllMessage();
		}
		synchronized (callbackList) {
			int count = callbackList.size();
			for (int i = 0; i < count; i++) {
				callbackList.get(i).eventModified(-1);
			}
		}
	}
	
	/**
	 * 在最开头添加消息
	 * 
	 * @param message
	 */
	public void addMessage(MessageInfo message) {
		synchronized (this) {
			// Inserting first gives the message its new _id, or -1 if the insert failed, before it
			// is cached and announced; position 0 matches the newest-first order.
			dbHelper.addMessage(message);
			messageList.add(0, message);
		}
		synchronized (callbackList) {
			int count = callbackList.size();
			for (int i = 0; i < count; i++) {
				callbackList.get(i).eventAdded(message.getId());
			}
		}
	}
	
	
	
	/**
	 * Appends the next page, using the cache size as offset, and returns false when no rows
	 * remain, which ends the loop in getMessageByIndex. Callers hold the instance lock and need an
	 * open dbHelper.
	 */
	private boolean queryMessage() {
		boolean success = true;
		List<MessageInfo> list = dbHelper.getMessageList(messageList.size(), QueryMax);
		int returnLen = list.size();
		if (returnLen == 0) {
			success = false;
		} else {
			for (int i=0; i<returnLen; i++) {
				messageList.add(list.get(i));
			}
		}
		return success;
	}
	
	private class SQHelper extends SQLiteOpenHelper{
		public static final String TB_NAME = "messages";
		private static final String TAG = "SQHelper";
		
		public SQHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column order here fixes the cursor indexes 0 to 10 read by getMessageFromCursor;
			// adding or moving a column means changing both.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_NAME + "(" + MessageInfo.ID + " integer primary key,"
			 + MessageInfo.DEV_ID + " integer,"
			 + MessageInfo.CHN_ID + " integer,"
			 + MessageInfo.EVENT_ROLE + " integer,"
			 + MessageInfo.EVENT_TYPE + " integer,"
			 + MessageInfo.EVENT_TIME + " integer,"
			 + MessageInfo.DEVICE_NAME + " varchar(128),"
			 + MessageInfo.CHN_NAME + " varchar(128),"
			 + MessageInfo.EVENT_NAME + " varchar(128),"
			 + MessageInfo.ISREAD + " integer,"
			 + MessageInfo.MSG_ID + " integer)");
			Log.d(TAG, "onCreate");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored message and recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TB_NAME );
			onCreate(db);
			Log.d(TAG, "onUpgrade");
		}
		
		public void updateColumn(SQLiteDatabase db, String columnName,
				String newColumnName, String newColumnType) {
			// Errors from the ALTER statement are only printed, never rethrown.
			try {
				String updateColumnSQL = "ALTER TABLE " + TB_NAME + " CHANGE " + columnName + " " + newColumnName + " " + newColumnType;
				db.execSQL(updateColumnSQL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class DataHelper{
		private static final String TAG = "DataHelper";
		private static final String DB_NAME = "vorx.db";
		/**
		 * Raising this number makes SQHelper.onUpgrade run, which empties the table.
		 */
		private static final int DB_VERSION = 3;
		private SQLiteDatabase db;
		private SQHelper dbHelper;
		
		public DataHelper(Context context, String userName){
			// Opens or creates the per-user file at once, so construction throws if the database
			// cannot be opened.
			dbHelper = new SQHelper (context, userName+DB_NAME, null, DB_VERSION);
			db = dbHelper.getWritableDatabase();
		}
		
		public void close(){
			db.close();
			dbHelper.close();
		}
		/**
		 * Fetches one row by position with a limit of 1; returns null past the last row.
		 */
		public MessageInfo getMessageByIndex(int index){
			List<MessageInfo> list = getMessageList(index, 1);
			return list.size() > 0 ? list.get(0) : null;
		}

		public List<MessageInfo> getMessageList(int offSet, int count) {
			List<MessageInfo> messageList = new ArrayList<MessageInfo>();
			// LIMIT "offset,count" with _id DESC: offset 50, count 50 returns the 51st to 100th
			// newest rows.
			Cursor cursor = db.query(SQHelper.TB_NAME, null, null, null, null, null, MessageInfo.ID + " DESC", String.valueOf(offSet) + "," + String.valueOf(count));
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (cursor.getColumnCount() < 10) {
					Log.e(TAG, "Table column count: " + cursor.getColumnCount());
				}
				MessageInfo message = getMessageFromCursor(cursor);
				messageList.add(message);
				cursor.moveToNext();
			}
			cursor.close();
			return messageList;
		}
		
		private MessageInfo getMessageFromCursor(Cursor cursor){
			MessageInfo message = new MessageInfo();
			// Indexes follow the onCreate order: 0 _id, 1 devId, 2 chnId, 3 eventRole, 4
			// eventType, 5 eventTime, 6 devName, 7 chnName, 8 eventName, 9 isRead, 10 messageId.
			message.setId(cursor.getLong(0));
			CloudStructs.TAR_CHANNEL tarChn = new CloudStructs.TAR_CHANNEL(cursor.getInt(1),cursor.getInt(2));
			CloudStructs.EVENT_INFO eventInfo = new CloudStructs.EVENT_INFO(cursor.getInt(10), cursor.getInt(3), cursor.getInt(4), cursor.getLong(5), cursor.getString(6),
					                                                                cursor.getString(7), cursor.getString(8));
			// isRead is written as 1 or 0, so any other value reads as unread.
			message.setIsRead(cursor.getInt(9) == 1);
			message.setTarChn(tarChn);
			message.setEventInfo(eventInfo);
			return message;
		}
		
		public MessageInfo getMessageById(long messageId) {
			MessageInfo message = null;
			Cursor cursor = db.query(SQHelper.TB_NAME, null, MessageInfo.ID + "=?",
					new String[] { String.valueOf(messageId) }, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				message = getMessageFromCursor(cursor);
			}
			cursor.close();
			return message;
		}

		public void makeMessageRead(MessageInfo message) {
			message.setIsRead(true);
			ContentValues values = message.convertDBValue();
			db.update(SQHelper.TB_NAME, values, MessageInfo.ID + "=" + String.valueOf(message.getId()), null);
		}
		
		/**
		 * Reloads the row and writes every column back with isRead set; an unknown id changes
		 * nothing.
		 */
		public void makeMessageRead(long messageId) {
			MessageInfo msg = getMessageById(messageId);
			if(msg != null){
				msg.setIsRead(true);
				ContentValues values = msg.convertDBValue();
				db.update(SQHelper.TB_NAME, values, MessageInfo.ID + "=" + String.valueOf(msg.getId()), null);
			}
		}

		public void makeAllMessagesRead() {
			ContentValues values = new ContentValues();
			// With no WHERE clause this sets isRead to 1 on all rows.
			values.put(MessageInfo.ISREAD, 1);
			db.update(SQHelper.TB_NAME, values, null, null);
		}
		
		public void addMessage(MessageInfo message) {
			ContentValues values = message.convertDBValue();
			// convertDBValue carries no _id, so SQLite assigns it and the returned row id becomes
			// the message id.
			long uid = db.insert(SQHelper.TB_NAME, MessageInfo.ID,
					values);
			message.setId(uid);
		}

		public void delMessage(MessageInfo message) {
			delMessage(message.getId());
		}

		public void delMessage(long messageId) {
			db.delete(SQHelper.TB_NAME, MessageInfo.ID + "=?",
					new String[] { String.valueOf(messageId) });
		}

		public void delAllMessage() {
			db.execSQL("DELETE FROM " + SQHelper.TB_NAME);
		}

		public int count() {
			long count = 0;
			Cursor cursor = db.rawQuery("select count(*) from "
					+ SQHelper.TB_NAME, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				count = cursor.getLong(0);
			}
			cursor.close();
			// The long count is narrowed to int.
			return (int) count;
		}
		
		public int unReadCount() {
			long count = 0;
			Cursor cursor = db.rawQuery("select count(*) from "
					+ SQHelper.TB_NAME
					+ " where " + MessageInfo.ISREAD + "=?", new String[] { "0" });
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				count = cursor.getLong(0);
			}
			cursor.close();
			return (int) count;
		}
	}
	
	public static class MessageInfo implements Serializable{
		public static final String ID = "_id";
		public static final String MSG_ID = "messageId";
		public static final String DEV_ID = "devId";
		public static final String CHN_ID = "chnId";
		public static final String EVENT_ROLE = "eventRole";
		public static final String EVENT_TYPE = "eventType";
		public static final String EVENT_TIME = "eventTime";
		public static final String DEVICE_NAME = "devName";
		public static final String CHN_NAME = "chnName";
		public static final String EVENT_NAME = "eventName";
		public static final String ISREAD = "isRead";
		
		/**
		 * Stays -1 until addMessage or a cursor read assigns the row id.
		 */
		private long id = -1;
		private CloudStructs.TAR_CHANNEL tarChn;
		private CloudStructs.EVENT_INFO eventInfo;
		private boolean isRead = false;
		
		public void setId(long id){
			this.id = id;
		}
		public long getId(){
			return this.id;
		}
		
		public void setTarChn(CloudStructs.TAR_CHANNEL tarChn){
			this.tarChn = tarChn;
		}
		public CloudStructs.TAR_CHANNEL getTarChn(){
			return this.tarChn;
		}
		
		public void setEventInfo(CloudStructs.EVENT_INFO eventInfo){
			this.eventInfo = eventInfo;
		}
		public CloudStructs.EVENT_INFO getEventInfo(){
			return this.eventInfo;
		}
		
		public void setIsRead(boolean isRead){
			this.isRead = isRead;
		}
		public boolean getIsRead(){
			return this.isRead;
		}
		
		public long getEventTime(){
			// Scaled by 1000 in long arithmetic, so e.g. 1,234,567,890 becomes 1,234,567,890,000
			// without int overflow.
			return eventInfo.unHappenTime * 1000L;
		}
		public int getEventTitle(){
			// Remains 0 for any event type not listed below.
			int resId = 0;
			switch(eventInfo.emEventType){
				case ET_UNKNOWN:
					resId = R.string.event_unknown_title;
					break;
				case ET_MOTION:
					resId = R.string.event_motion_title;
					break;
				case ET_BREAK:
					resId = R.string.event_break_title;
					break;
				case ET_SWITCH_ALARM:
					resId = R.string.event_switch_title;
					break;
				case ET_VIDEO_BLIND:
					resId = R.string.event_video_blind_title;
					break;
				case ET_VIDEO_LOSE:
					resId = R.string.event_video_lose_title;
					break;
				default:
					break;
			}
			return resId;
		}
		
		public String getEventBody(){
			// Underscores become spaces, e.g. "door_open" becomes "door open".
			return eventInfo.eventName.replace("_", " ");
		}
		
		public String getMsgId(){
			return "" + eventInfo.messageId;
		}
		
		public String getSource(){
			return eventInfo.eventName;
		}
		
		public String[] getPicArray(){
			return eventInfo.arrDownLoadPicInfo;
		}
		
		public String getDeviceName(){
			return this.eventInfo.szDevName;
		}
		
		public String getChnName(){
			return this.eventInfo.szChnName;
		}
		
		public ContentValues convertDBValue(){
			ContentValues values = new ContentValues();
			values.put(DEV_ID, tarChn.getUnDID());
			values.put(CHN_ID, tarChn.getUnChannelID());
			// Enums are stored as ordinals, so the stored numbers depend on the declaration order
			// of their constants.
			values.put(EVENT_ROLE, eventInfo.emEventRole.ordinal());
			values.put(EVENT_TYPE, eventInfo.emEventType.ordinal());
			values.put(EVENT_TIME, eventInfo.unHappenTime);
			values.put(DEVICE_NAME, eventInfo.szDevName);
			values.put(CHN_NAME, eventInfo.szChnName);
			values.put(EVENT_NAME, eventInfo.szEventName);
			// _id is left out, so the same values serve inserts and full-row updates by id.
			values.put(ISREAD, isRead ? 1 : 0);
			values.put(MSG_ID, eventInfo.messageId);
			return values;
		}
	}
}
