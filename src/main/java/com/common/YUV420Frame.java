package com.common;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One decoded I420 picture: a Y plane followed by the U and V planes, each with its own stride.
 * The frame owns its planes; copyFrom and copyPlane copy pixels and never share buffers, so the
 * producer may reuse its own buffers for the next picture.
 */
public class YUV420Frame {
	/**
	 * Sizes and strides describe the planes; Y is height rows of yuvStrides[0] bytes, U and V are
	 * (height + 1) / 2 rows each.
	 */
	public int width;
	public int height;
	public int[] yuvStrides;
	public ByteBuffer[] yuvPlanes;
	private long timestamp = 0;
	private byte[] audioData = null;

	/**
	 * Empty 0x0 frame without planes, filled later by copyFrom.
	 */
	public YUV420Frame() {
		// Zero-capacity direct buffers rather than null, so the planes array always holds three
		// buffers and width 0 marks "no picture yet".
		this.width = 0;
		this.height = 0;
		this.yuvStrides = new int[] { 0, 0, 0 };
		this.yuvPlanes = new ByteBuffer[] { ByteBuffer.allocateDirect(0),
				ByteBuffer.allocateDirect(0), ByteBuffer.allocateDirect(0) };
	}

	/**
	 * With null planes the frame allocates its own: Y holds strides[0] * height bytes, U and V
	 * strides[i] * ((height + 1) / 2) bytes each. A 0x0 size gives empty planes.
	 */
	public YUV420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
		this.width = width;
		this.height = height;
		this.yuvStrides = yuvStrides;
		if (yuvPlanes == null) {
			yuvPlanes = allocatePlanes(yuvStrides, height);
		}
		this.yuvPlanes = yuvPlanes;
	}

	private static ByteBuffer[] allocatePlanes(int[] strides, int height) {
		// Rounds up so an odd height keeps its last chroma row: height 481 gives 241 chroma rows.
		int chromaHeight = (height + 1) / 2;
		return new ByteBuffer[] { ByteBuffer.allocateDirect(strides[0] * height),
				ByteBuffer.allocateDirect(strides[1] * chromaHeight),
				ByteBuffer.allocateDirect(strides[2] * chromaHeight) };
	}

	/**
	 * Deep copy of size, strides, pixels, timestamp and the audio reference. The planes are
	 * reallocated when the size or strides differ, so one object can follow a stream that changes
	 * resolution.
	 */
	public YUV420Frame copyFrom(YUV420Frame source) {
		// Strides are compared too. With the same size but a wider source stride, the source plane
		// holds more bytes than ours, and the put in copyPlane would overflow.
		if (width != source.width || height != source.height
				|| !Arrays.equals(yuvStrides, source.yuvStrides)) {
			width = source.width;
			height = source.height;
			// Cloned so later changes to the source's stride array do not change this frame.
			yuvStrides = source.yuvStrides.clone();
			yuvPlanes = allocatePlanes(yuvStrides, height);
		}
		for (int i = 0; i < 3; i++) {
			copyPlane(source.yuvPlanes[i], yuvPlanes[i]);
		}
		timestamp = source.timestamp;
		// The audio array is shared by reference, not copied.
		audioData = source.audioData;
		return this;
	}

	/**
	 * Copies the readable bytes of src, from its position to its limit, into dst starting at index
	 * 0. src keeps its position; dst is left at position 0 with its whole capacity readable.
	 */
	public static void copyPlane(ByteBuffer src, ByteBuffer dst) {
		dst.clear();
		// duplicate gives put its own position, so src is not advanced. Throws
		// BufferOverflowException when src has more readable bytes than dst's capacity.
		dst.put(src.duplicate());
		// The GL upload reads from the buffer's position, so this must be 0.
		dst.rewind();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public byte[] getAudioData() {
		return audioData;
	}

	public void setAudioData(byte[] audioData) {
		this.audioData = audioData;
	}
}
