/*
 * Supplies a GLSurfaceView renderer whose frame, size, full-view, FPS and snapshot hooks do
 * nothing and report 0 or false, so a subclass overrides only what it needs. The surface hooks
 * draw nothing; only a resize does GL work, by setting the viewport, and the static helpers turn a
 * false condition or a pending GLES error into a RuntimeException.
 */
package com.common;

import android.graphics.YuvImage;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BaseRender implements GLSurfaceView.Renderer {
	public static interface FPSChangedCallback {
		public void FPSChanged(double fps);
	};

	public void updateFrame(YUV420Frame frame){}
	
	public void updateFrame(YuvImage frame){}

	public void setFullView(boolean bFull){}

	public void setSize(int videoWidth, int videoHeight){}

	public double FPS(){return 0;}

	public void resetFPS(){}

	public boolean snapshotToJpeg(String strPicSnapPath){return false;}
	
	/**
	 * Public and unset by default; nothing in this class calls it, so a subclass decides when fps
	 * changes are reported.
	 */
	public FPSChangedCallback callback = null;
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		
	}

	public void onDrawFrame(GL10 unused) {
		
	}

	public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
	}

	protected static void abortUnless(boolean condition, String msg) {
		if (!condition) {
			throw new RuntimeException(msg);
		}
	}

	/**
	 * glGetError hands back one recorded error per call, so only the first pending error is
	 * reported and any others stay queued for later checks.
	 */
	protected static void checkNoGLES2Error() {
		int error = GLES20.glGetError();
		abortUnless(error == GLES20.GL_NO_ERROR, "GLES20 error: " + error);
	}
}
