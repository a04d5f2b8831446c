// Stand-in for the outside RTMP publisher library; only what IndividualActivity uses.
package com.sydarex.individual.rtmp;

public class RtmpPublisher {

	/** Publishing events; delivered on a worker thread, never on the UI thread. */
	public interface EventHandler {

		void onRtmpConnecting(String msg);

		void onRtmpConnected(String msg);

		void onRtmpVideoStreaming(String msg);

		void onRtmpAudioStreaming(String msg);

		void onRtmpStopped(String msg);

		void onRtmpDisconnected(String msg);

		void onRtmpOutputFps(double fps);
	}
}
