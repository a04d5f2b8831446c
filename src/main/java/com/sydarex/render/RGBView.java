package com.sydarex.render;

import com.sydarex.cloud.CloudStructs;

/**
 * Holds the video callback interface that YUVView reports to.
 */
public class RGBView {

	/**
	 * Each call names its channel, so one callback can serve several channels.
	 */
	public interface VideoCallback {
		/**
		 * @param result 0 when the video opened
		 */
		void startVideoFinished(CloudStructs.TAR_CHANNEL chn, int result);

		/**
		 * @return false to let a live stream reconnect
		 */
		boolean videoSessionClosed(CloudStructs.TAR_CHANNEL chn);

		void FPSChanged(CloudStructs.TAR_CHANNEL chn, double fps);
	}
}
