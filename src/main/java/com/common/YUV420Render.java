package com.common;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 2.0 renderer for I420 frames. The three planes go into three GL_LUMINANCE textures and a
 * fragment shader converts them to RGB. updateFrame runs on the play thread, onDrawFrame on the GL
 * thread, snapshotToJpeg on the UI or control thread, so the kept frame is guarded by one lock.
 */
public class YUV420Render extends BaseRender {
	private final static String TAG = "YUV420Render";

	private static final String VERTEX_SHADER_STRING =
			"attribute vec4 in_pos;\n" +
			"attribute vec2 in_tc;\n" +
			"varying vec2 interp_tc;\n" +
			"void main() {\n" +
			"  gl_Position = in_pos;\n" +
			"  interp_tc = in_tc;\n" +
			"}\n";

	/**
	 * texture2D returns the luminance byte scaled to 0..1. U and V are centred by subtracting 0.5,
	 * and Y is used as it is with no 16 offset.
	 */
	private static final String FRAGMENT_SHADER_STRING =
			"precision mediump float;\n" +
			"varying vec2 interp_tc;\n" +
			"uniform sampler2D y_tex;\n" +
			"uniform sampler2D u_tex;\n" +
			"uniform sampler2D v_tex;\n" +
			"void main() {\n" +
			"  float y = texture2D(y_tex, interp_tc).r;\n" +
			"  float u = texture2D(u_tex, interp_tc).r - 0.5;\n" +
			"  float v = texture2D(v_tex, interp_tc).r - 0.5;\n" +
			"  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1);\n" +
			"}\n";

	// Full-screen triangle strip; texture row 0 is the top picture row.
	private static final FloatBuffer vertices = directFloatBuffer(new float[] {
			-1, 1, -1, -1, 1, 1, 1, -1 });
	/**
	 * Each corner pairs with the vertex in the same order: (0,0) goes to the top-left vertex
	 * (-1,1).
	 */
	private static final FloatBuffer textureCoords = directFloatBuffer(new float[] {
			0, 0, 0, 1, 1, 0, 1, 1 });

	private final Object lock = new Object();
	// Last frame handed to updateFrame, kept after stop for snapshots.
	private YUV420Frame frame = new YUV420Frame();
	/**
	 * Set by updateFrame and by a new GL context, cleared after the textures are uploaded. It is
	 * read and written only under lock.
	 */
	private boolean frameChanged = false;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private boolean fullView = false;

	private int program = 0;
	private int[] yuvTextures = new int[] { 0, 0, 0 };
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	public YUV420Render() {
	}

	/**
	 * Copies the frame's pixels at once: the caller reuses the object for the next frame.
	 */
	@Override
	public void updateFrame(YUV420Frame frame) {
		synchronized (lock) {
			this.frame.copyFrom(frame);
			frameChanged = true;
		}
	}

	@Override
	public void setSize(int videoWidth, int videoHeight) {
		synchronized (lock) {
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
		}
	}

	/**
	 * true stretches the picture over the whole view, false keeps the video aspect ratio.
	 */
	@Override
	public void setFullView(boolean bFull) {
		synchronized (lock) {
			fullView = bFull;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = GLES20.glCreateProgram();
		addShaderTo(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_STRING, program);
		addShaderTo(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_STRING, program);
		GLES20.glLinkProgram(program);
		int[] result = new int[] { GLES20.GL_FALSE };
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, result, 0);
		abortUnless(result[0] == GLES20.GL_TRUE, GLES20.glGetProgramInfoLog(program));
		GLES20.glUseProgram(program);

		// Sampler units 0, 1 and 2 must match the GL_TEXTURE0 + i used when the textures are
		// bound.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);

		int posLocation = GLES20.glGetAttribLocation(program, "in_pos");
		GLES20.glEnableVertexAttribArray(posLocation);
		// Client-side arrays are read from these direct buffers on every draw. They are static
		// final, so they outlive every program.
		GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
		int tcLocation = GLES20.glGetAttribLocation(program, "in_tc");
		GLES20.glEnableVertexAttribArray(tcLocation);
		GLES20.glVertexAttribPointer(tcLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoords);

		GLES20.glGenTextures(3, yuvTextures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Plane widths need not be multiples of 4.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glClearColor(0, 0, 0, 1);
		checkNoGLES2Error();

		// A new context has empty textures, so the kept frame is uploaded again.
		synchronized (lock) {
			frameChanged = true;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		super.onSurfaceChanged(unused, width, height);
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// The whole surface is cleared before setViewport narrows the viewport, so the bars
		// outside the picture stay black.
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (lock) {
			// Until the first frame arrives, only the cleared black surface is shown. The return
			// also releases the lock.
			if (frame.width == 0 || frame.height == 0) {
				return;
			}
			if (frameChanged) {
				// Texture sizes come from the frame itself, which may change before setSize
				// arrives.
				int[] planeHeights = new int[] { frame.height, (frame.height + 1) / 2, (frame.height + 1) / 2 };
				for (int i = 0; i < 3; i++) {
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
					// GLES 2.0 has no unpack row-length setting. The stride is therefore used as
					// the texture width, so each buffer row fills exactly one texture row.
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
							frame.yuvStrides[i], planeHeights[i], 0, GLES20.GL_LUMINANCE,
							GLES20.GL_UNSIGNED_BYTE, frame.yuvPlanes[i]);
				}
				frameChanged = false;
			}
			// Called under lock because it reads videoWidth, videoHeight, fullView and the frame
			// size.
			setViewport();
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkNoGLES2Error();
	}

	/**
	 * Full view uses the whole surface. Otherwise the largest centred rectangle with the video
	 * aspect ratio is used, leaving black bars. For example a 640x480 video on a 1280x720 surface
	 * gets a 960x720 viewport at x = 160.
	 */
	private void setViewport() {
		if (fullView) {
			GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
			return;
		}
		// Before setSize arrives, the frame size is used. Both values are non-zero here, because
		// the caller returned earlier on a 0 frame size.
		int width = videoWidth > 0 ? videoWidth : frame.width;
		int height = videoHeight > 0 ? videoHeight : frame.height;
		int viewWidth = surfaceWidth;
		// The product is taken as long so large sizes cannot overflow int. Example: 1280 * 480 /
		// 640 = 960, which is above 720, so the height-fitted branch runs: 720 * 640 / 480 = 960.
		int viewHeight = (int) ((long) surfaceWidth * height / width);
		if (viewHeight > surfaceHeight) {
			viewHeight = surfaceHeight;
			viewWidth = (int) ((long) surfaceHeight * width / height);
		}
		GLES20.glViewport((surfaceWidth - viewWidth) / 2, (surfaceHeight - viewHeight) / 2, viewWidth, viewHeight);
	}

	/**
	 * Writes the last frame as a JPEG at video resolution. Returns false when no frame has been
	 * received yet or the JPEG cannot be encoded or written. The kept frame survives stop, so this also works
	 * after playback has ended.
	 */
	@Override
	public boolean snapshotToJpeg(String strPicSnapPath) {
		Bitmap bitmap;
		synchronized (lock) {
			if (frame.width == 0 || frame.height == 0) {
				return false;
			}
			// The conversion happens under lock because copyFrom may reallocate the planes.
			// Compression and the file write run outside the lock so updateFrame is not held up.
			bitmap = Bitmap.createBitmap(toARGB(frame), frame.width, frame.height, Bitmap.Config.ARGB_8888);
		}

		// The file is written only once the JPEG is complete, so a failure leaves no file behind.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) {
			Log.e(TAG, "snapshot encode failed: " + strPicSnapPath);
			return false;
		}
		FileOutputStream out = null;
		boolean result = false;
		try {
			out = new FileOutputStream(strPicSnapPath);
			jpeg.writeTo(out);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "snapshot write failed: " + strPicSnapPath, e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * I420 to ARGB pixels (BT.601), one U,V pair per 2x2 block.
	 */
	private static int[] toARGB(YUV420Frame frame) {
		int width = frame.width;
		int height = frame.height;
		int[] argb = new int[width * height];
		ByteBuffer y = frame.yuvPlanes[0];
		ByteBuffer u = frame.yuvPlanes[1];
		ByteBuffer v = frame.yuvPlanes[2];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// Fixed point with 8 fractional bits; 298 / 256 ≈ 1.164, and + 128 rounds.
				// Example: Y = 235 with U = V = 128 gives (298 * 219 + 128) >> 8 = 255, which is
				// white. Y = 16 gives 0.
				int c = (y.get(row * frame.yuvStrides[0] + col) & 0xff) - 16;
				// row / 2 and col / 2 pick the chroma sample shared by each 2x2 block.
				int d = (u.get(row / 2 * frame.yuvStrides[1] + col / 2) & 0xff) - 128;
				int e = (v.get(row / 2 * frame.yuvStrides[2] + col / 2) & 0xff) - 128;
				int r = clamp((298 * c + 409 * e + 128) >> 8);
				int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
				int b = clamp((298 * c + 516 * d + 128) >> 8);
				argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return argb;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	private static void addShaderTo(int type, String source, int program) {
		int[] result = new int[] { GLES20.GL_FALSE };
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);
		abortUnless(result[0] == GLES20.GL_TRUE, GLES20.glGetShaderInfoLog(shader) + ", source: " + source);
		GLES20.glAttachShader(program, shader);
		// A shader attached to a program is only flagged for deletion here. GL frees it once no
		// program holds it.
		GLES20.glDeleteShader(shader);
		checkNoGLES2Error();
	}

	private static FloatBuffer directFloatBuffer(float[] array) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(array);
		// flip puts the position back to 0; glVertexAttribPointer reads from the buffer's
		// position.
		buffer.flip();
		return buffer;
	}
}
