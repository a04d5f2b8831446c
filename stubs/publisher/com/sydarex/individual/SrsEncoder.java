// Stand-in for the outside RTMP publisher library; only what IndividualActivity uses.
package com.sydarex.individual;

public class SrsEncoder {

	/** Network quality events. */
	public interface EventHandler {

		void onNetworkWeak(String msg);

		void onNetworkResume(String msg);
	}
}
