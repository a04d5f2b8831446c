// Stand-in for the outside RTMP publisher library; only what IndividualActivity uses.
package com.sydarex.individual;

public class SrsMp4Muxer {

	/** MP4 recording events. */
	public interface EventHandler {

		void onRecordPause(String msg);

		void onRecordResume(String msg);

		void onRecordStarted(String msg);

		void onRecordFinished(String msg);
	}
}
