package com.io;

/**
 * G.711 A-law codec for 8 kHz mono audio. PCM is 16-bit little-endian, so every G.711 byte
 * stands for two PCM bytes.
 */
public class G711 {
	// Upper end of each of the 8 A-law segments, on the 13-bit magnitude.
	private static final int[] SEG_END = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };

	/**
	 * Decodes in[offset .. offset + len) into out as 16-bit little-endian PCM. Returns the number
	 * of bytes written, 2 * len, which is 0 for an empty input.
	 */
	public static int decode(byte[] in, int offset, int len, byte[] out) {
		for (int i = 0; i < len; i++) {
			int pcm = alaw2linear(in[offset + i]);
			// Low byte first (little-endian).
			out[2 * i] = (byte) pcm;
			out[2 * i + 1] = (byte) (pcm >> 8);
		}
		return len * 2;
	}

	/**
	 * Encodes len bytes of 16-bit little-endian PCM from pcm[offset] into len / 2 A-law bytes.
	 * db[0] receives the chunk level as 10 * log10 of the mean square sample, 0 for silence.
	 * Returns the encoded byte count; a negative len (a failed read) returns 0.
	 */
	public static int encode(byte[] pcm, int offset, int len, byte[] out, double[] db) {
		// A negative len, such as a failed read, returns before db[0] is set.
		if (len <= 0) {
			return 0;
		}
		// With an odd len the last PCM byte is ignored.
		int count = len / 2;
		double sum = 0;
		for (int i = 0; i < count; i++) {
			// The high byte keeps its sign and the low byte is masked, which gives a signed 16-bit
			// sample.
			int sample = (pcm[offset + 2 * i] & 0xFF) | (pcm[offset + 2 * i + 1] << 8);
			sum += (double) sample * sample;
			out[i] = linear2alaw(sample);
		}
		double meanSquare = count > 0 ? sum / count : 0;
		// Example: every sample at 1000 gives a mean square of 1e6, so db[0] = 60.
		db[0] = meanSquare > 0 ? 10 * Math.log10(meanSquare) : 0;
		return count;
	}

	/**
	 * Drops the 3 low bits, then stores the segment number and 4 mantissa bits; even bits are
	 * inverted (xor 0x55) as the standard requires.
	 */
	private static byte linear2alaw(int pcm) {
		int mask;
		// 16-bit to 13-bit magnitude.
		pcm = pcm >> 3;
		if (pcm >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			// Maps -1 to 0, so negative samples use the same segment table as positive ones.
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > SEG_END[seg]) {
			seg++;
		}
		// Above the last segment the result clamps to the largest code.
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		if (seg < 2) {
			aval |= (pcm >> 1) & 0x0F;
		} else {
			aval |= (pcm >> seg) & 0x0F;
		}
		return (byte) (aval ^ mask);
	}

	private static int alaw2linear(byte alaw) {
		int a = (alaw ^ 0x55) & 0xFF;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		switch (seg) {
		case 0:
			t += 8;
			break;
		case 1:
			t += 0x108;
			break;
		default:
			t += 0x108;
			t <<= seg - 1;
			break;
		}
		// A set top bit means a positive sample.
		return (a & 0x80) != 0 ? t : -t;
	}
}
