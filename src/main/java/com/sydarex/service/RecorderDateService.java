/*
 * Looks up recordings for a channel over a date range through CloudModule, away from the calling
 * thread. The one-day and three-day helpers build midnight-aligned begin and end Calendars and
 * pass them to getSearchRecorderInfo, which formats both as text, runs the search as a task on
 * ThreadPoolManager and reports the copied results to the RecorderDateCallback from inside that
 * task. The callback therefore runs on the pool's thread, not on the caller's.
 */
package com.sydarex.service;

import android.util.Log;

import com.common.ThreadPoolManager;
import com.sydarex.cloud.CloudModule;
import com.sydarex.cloud.CloudStructs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecorderDateService {
	private static final Object lock = new Object();
	private static RecorderDateService instance = null;
	private static final String TAG = "RecorderDateService";
	
	/**
	 * Creates the single instance lazily under the static lock, so concurrent first calls share
	 * one object.
	 */
	public static RecorderDateService getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new RecorderDateService();
			}
			return instance;
		}
	}
	
	public interface RecorderDateCallback {
		public void searchRecorderFinished(Calendar searchDataBegin,
			    Calendar searchDataEnd,
				CloudStructs.TAR_CHANNEL searchChannel,
				List<CloudStructs.RECORD_INFO> recordInfoList,
				boolean success);
	}
	
	public void getSearchRecorderInfo1Day(Calendar searchData, CloudStructs.TAR_CHANNEL searchChannel,
			RecorderDateCallback callback) {
		int year = searchData.get(Calendar.YEAR);
		int month = searchData.get(Calendar.MONTH);
		int day = searchData.get(Calendar.DATE);
		
		Calendar searchDataBegin = Calendar.getInstance();
		// Begin is midnight of the given day and end is midnight of the next, so the range covers
		// exactly that day; add rolls over month and year ends.
		searchDataBegin.set(year, month, day, 0, 0, 0);
		Calendar searchDataEnd = Calendar.getInstance();
		searchDataEnd.set(year, month, day, 0, 0, 0);
		searchDataEnd.add(Calendar.DATE, 1);
		getSearchRecorderInfo(searchDataBegin, searchDataEnd,
				    searchChannel, callback);
	}
	
	public void getSearchRecorderInfo3Days(Calendar searchData, CloudStructs.TAR_CHANNEL searchChannel,
			RecorderDateCallback callback) {
		int year = searchData.get(Calendar.YEAR);
		int month = searchData.get(Calendar.MONTH);
		int day = searchData.get(Calendar.DATE);
		
		Calendar searchDataBegin = Calendar.getInstance();
		searchDataBegin.set(year, month, day, 0, 0, 0);
		// Begin moves back one day and end forward two, covering the day before, the given day and
		// the day after.
		searchDataBegin.add(Calendar.DATE, -1);
		Calendar searchDataEnd = Calendar.getInstance();
		searchDataEnd.set(year, month, day, 0, 0, 0);
		searchDataEnd.add(Calendar.DATE, 2);
		getSearchRecorderInfo(searchDataBegin, searchDataEnd,
					    searchChannel, callback);
	}
	
	public void getSearchRecorderInfo(Calendar searchDataBegin, Calendar searchDataEnd,
	   	    final CloudStructs.TAR_CHANNEL searchChannel,
	   		final RecorderDateCallback callback) {
		// The Thread object is only used as a Runnable handed to the pool, not started itself.
		Thread searchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				// MONTH is zero-based, hence the +1; seconds are always written as 00, giving the
				// form yyyy-MM-dd HH:mm:00.
				String startTime = String.format("%04d",searchDataBegin.get(Calendar.YEAR)) + "-" +
						           String.format("%02d",searchDataBegin.get(Calendar.MONTH)+1) + "-" +
						           String.format("%02d",searchDataBegin.get(Calendar.DATE)) + " " + 
						           String.format("%02d",searchDataBegin.get(Calendar.HOUR_OF_DAY)) + ":" + 
						           String.format("%02d",searchDataBegin.get(Calendar.MINUTE)) + ":00";
				String endTime = String.format("%04d",searchDataEnd.get(Calendar.YEAR)) + "-" +
						         String.format("%02d",searchDataEnd.get(Calendar.MONTH)+1) + "-" +
						         String.format("%02d",searchDataEnd.get(Calendar.DATE)) + " " + 
						         String.format("%02d",searchDataEnd.get(Calendar.HOUR_OF_DAY)) + ":" + 
						         String.format("%02d",searchDataEnd.get(Calendar.MINUTE)) + ":00";
			
				Log.d(TAG, "search recorder info start time:" + startTime + " end time:" + endTime);
				CloudStructs.RECORD_INFO startRecord = new CloudStructs.RECORD_INFO(startTime, endTime,
						                                    CloudStructs.RECORD_TYPE.RT_TIME,
						                                    CloudStructs.RECORD_SOURCE.RS_LOCAL);
				// Fixed array of 1024 slots for the search to fill; unReturnCount[0] reports how
				// many were filled.
				CloudStructs.RECORD_INFO[] searchRecordList = new CloudStructs.RECORD_INFO[1024];
				int[] unReturnCount = {0};
				int res = CloudModule.getInstance().CLOUD_SearchRecordInfo(searchChannel, 
							                            startRecord, searchRecordList, unReturnCount, 5000);
				Log.d(TAG, "CLOUD_SearchRecordInfo: " + String.valueOf(res) + " " + CloudModule.getInstance().CLOUD_ErrorDescription(res) + " count:" + unReturnCount[0]);
				List<CloudStructs.RECORD_INFO> recordInfoList = new ArrayList<CloudStructs.RECORD_INFO>();
				// Only the filled entries are copied into the list handed to the callback.
				for (int j = 0; j < unReturnCount[0]; j++) {
					recordInfoList.add(searchRecordList[j]);
				}
				// 0: success, 4101: no record file in the range, still a finished search
				boolean success = (res == 0) || (res == 4101);
				// Called on failure too, with success false and whatever entries were returned.
				callback.searchRecorderFinished(searchDataBegin, searchDataEnd,
						    searchChannel, recordInfoList, success);
			}
		});
		ThreadPoolManager.getInstance().execute(searchThread);
	}
	
	private RecorderDateService() {
		
	}
}
