// Stand-in for the outside RTMP publisher library; only what IndividualActivity uses.
package com.sydarex.individual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Placeholder for the camera preview; draws nothing of its own. */
public class SrsCameraView extends View {

	public SrsCameraView(Context context) {
		super(context);
	}

	public SrsCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
