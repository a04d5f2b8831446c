// Stand-in for the video cloud platform (for tests and the start), not the real server.
// Live sessions of the SDK port (PROTOCOL.txt): INVITE opens a session on a camera, which then
// streams as a real one would: the sample H.264 (stubs/platform/sample.h264, Annex-B) one NAL per
// STREAM message, paced in real time by the frame rate in its SPS (25 if it gives none), looping,
// and for ST_TS_MUX a 440 Hz tone in G.711 A-law, one packet per picture. PTZ commands and
// talkback audio are kept for tests to read; one talker per camera (0xA010 busy, BTS_PREEMPT
// takes over and sends TALK_KICKOUT to the one taken from).
package platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import platform.PlatformData.Camera;
import platform.PlatformData.User;

public class LiveSessions {
	static final int TALK_BUSY = 0xA010, TALK_NOT_READY = 0xA011, CAMERA_OFFLINE = 0xA012, NO_CAMERA = 0xA013,
			NO_SESSION = 0xA014;
	static final Path SAMPLE = Path.of("stubs/platform/sample.h264");
	static final int ST_TS_MUX = 0, BTS_PREEMPT = 1;

	/** One SDK connection as the sessions see it. */
	interface Client {
		String user();

		void send(String header, byte[] payload);
	}

	/** An open session; streamIndex / streamType are the STREAM_INDEX / STREAM_TYPE ordinals. */
	public record Session(int playId, String user, String devChnId, int streamIndex, int streamType) {
	}

	/** A PTZ command as received; cmd = CAMERA_CONTROL_ACT ordinal. */
	public record PtzCommand(String user, int cmd, int param) {
	}

	private record Talker(String user, Client client, int playId) {
	}

	private class Live {
		final Session session;
		final Client client;
		volatile boolean open = true;

		Live(Session session, Client client) {
			this.session = session;
			this.client = client;
		}
	}

	private final PlatformData data;
	private final AtomicInteger nextPlayId = new AtomicInteger(1);

	/** A new playId, also for record playback (RecordSessions). */
	int newPlayId() {
		return nextPlayId.getAndIncrement();
	}
	private final Map<Integer, Live> live = new ConcurrentHashMap<>();
	private final Map<String, Talker> talkers = new HashMap<>(); // by devChnId; guarded by this
	private final Map<String, List<PtzCommand>> ptz = new HashMap<>(); // guarded by this
	private final Map<String, ByteArrayOutputStream> talkAudio = new HashMap<>(); // guarded by this
	private static Sample sample;

	LiveSessions(PlatformData data) {
		this.data = data;
	}

	/** Handles a request: "code [numbers]" to answer, "" for none, null for a verb not of this class. */
	String handle(Client c, String[] h, List<String> args, byte[] payload) {
		int playId = num(h, 2);
		switch (h[0]) {
		case "INVITE":
			return invite(c, num(h, 2), num(h, 3), num(h, 4), num(h, 5));
		case "CLOSE": {
			Live l = own(c, playId);
			if (l == null) {
				return "" + NO_SESSION;
			}
			close(l, false);
			return "0";
		}
		case "PTZ": {
			Live l = own(c, playId);
			if (l == null) {
				return "" + NO_SESSION;
			}
			User u = data.users.get(c.user());
			if (u == null || !u.ptz.equals("1")) {
				return "" + NO_CAMERA;
			}
			synchronized (this) {
				ptz.computeIfAbsent(l.session.devChnId(), k -> new ArrayList<>()).add(new PtzCommand(c.user(), num(h, 3), num(h, 4)));
			}
			return "0";
		}
		case "TALK_START": {
			Live l = own(c, playId);
			return l == null ? "" + NO_SESSION
					: "" + talk(l.session.devChnId(), args.isEmpty() ? c.user() : args.get(0), c, playId, num(h, 4) == BTS_PREEMPT);
		}
		case "TALK_DATA": {
			Live l = own(c, playId);
			synchronized (this) {
				Talker t = l == null ? null : talkers.get(l.session.devChnId());
				if (t != null && t.playId() == playId && t.client() == c) {
					talkAudio.computeIfAbsent(l.session.devChnId(), k -> new ByteArrayOutputStream()).writeBytes(payload);
				}
			}
			return "";
		}
		case "TALK_STOP": {
			Live l = own(c, playId);
			if (l != null) {
				stopTalk(l);
			}
			return l == null ? "" + NO_SESSION : "0";
		}
		default:
			return null;
		}
	}

	private String invite(Client c, int devId, int chnId, int streamIndex, int streamType) {
		Camera cam = data.camera(devId + "_" + chnId);
		User u = data.users.get(c.user());
		if (cam == null || u == null || !data.sees(u, cam.groupId()) || !u.realVideo.equals("1")) {
			return "" + NO_CAMERA;
		}
		if (!cam.online()) {
			return "" + CAMERA_OFFLINE;
		}
		Live l = new Live(new Session(nextPlayId.getAndIncrement(), u.name, cam.devChnId(), streamIndex, streamType), c);
		live.put(l.session.playId(), l);
		SdkPort.daemon(() -> stream(l), "platform-stream-" + l.session.playId());
		return "0 " + l.session.playId();
	}

	/** The client's own open session, or null. */
	private Live own(Client c, int playId) {
		Live l = live.get(playId);
		return l != null && l.client == c ? l : null;
	}

	/** Starts talking on the camera for the user; 0, TALK_NOT_READY or TALK_BUSY. */
	int talk(String devChnId, String user, Client client, int playId, boolean preempt) {
		Camera cam = data.camera(devChnId);
		if (cam == null || !cam.talkback()) {
			return TALK_NOT_READY;
		}
		Talker t;
		synchronized (this) {
			t = talkers.get(devChnId);
			if (t != null && (t.client() == client && t.playId() == playId || t.client() == null && client == null)) {
				t = null; // the same talker again
			}
			if (t != null && !preempt) {
				return TALK_BUSY;
			}
			talkers.put(devChnId, new Talker(user, client, playId));
		}
		if (t != null && t.client() != null) { // taken over: tell the one taken from
			t.client().send("TALK_KICKOUT " + t.playId(), user.getBytes(StandardCharsets.UTF_8));
		}
		return 0;
	}

	private synchronized void stopTalk(Live l) {
		Talker t = talkers.get(l.session.devChnId());
		if (t != null && t.client() == l.client && t.playId() == l.session.playId()) {
			talkers.remove(l.session.devChnId());
		}
	}

	/** Ends a session; notify sends SESSION_CLOSED to its client (the platform ends it). */
	private void close(Live l, boolean notify) {
		l.open = false;
		live.remove(l.session.playId());
		stopTalk(l);
		if (notify) {
			l.client.send("SESSION_CLOSED " + l.session.playId(), new byte[0]);
		}
	}

	/** Ends every session of the connection (it went away). */
	void closeAll(Client c) {
		for (Live l : live.values()) {
			if (l.client == c) {
				close(l, false);
			}
		}
	}

	// ---- accessors and control for tests ----

	List<Session> sessions() {
		List<Session> list = new ArrayList<>();
		for (Live l : live.values()) {
			list.add(l.session);
		}
		list.sort((x, y) -> Integer.compare(x.playId(), y.playId()));
		return list;
	}

	synchronized List<PtzCommand> ptzCommands(String devChnId) {
		return List.copyOf(ptz.getOrDefault(devChnId, List.of()));
	}

	synchronized byte[] talkbackAudio(String devChnId) {
		ByteArrayOutputStream b = talkAudio.get(devChnId);
		return b == null ? new byte[0] : b.toByteArray();
	}

	synchronized String talker(String devChnId) {
		Talker t = talkers.get(devChnId);
		return t == null ? null : t.user();
	}

	/** The platform ends the camera's sessions (SESSION_CLOSED to each client); returns how many. */
	int closeSessions(String devChnId) {
		int n = 0;
		for (Live l : live.values()) {
			if (l.session.devChnId().equals(devChnId)) {
				close(l, true);
				n++;
			}
		}
		return n;
	}

	// ---- streaming ----

	private void stream(Live l) {
		Sample s = sample();
		long frameNs = 1_000_000_000L / s.fps;
		int audioBytes = Math.min(2048, 8000 / s.fps);
		long start = System.nanoTime();
		long pic = 0;
		long tone = 0;
		String prefix = "STREAM " + l.session.playId() + " ";
		while (l.open) {
			for (List<byte[]> unit : s.units) {
				long wait = start + pic * frameNs - System.nanoTime();
				if (wait > 0) {
					try {
						Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!l.open) {
					return;
				}
				long pts = pic * 1000 / s.fps;
				if (l.session.streamType() == ST_TS_MUX) {
					byte[] audio = new byte[audioBytes];
					for (int i = 0; i < audio.length; i++, tone++) {
						audio[i] = alaw((int) (8000 * Math.sin(2 * Math.PI * 440 * tone / 8000)));
					}
					l.client.send(prefix + "0 " + pts, audio);
				}
				for (byte[] nal : unit) {
					l.client.send(prefix + "1 " + pts, nal);
				}
				pic++;
			}
		}
	}

	/** G.711 A-law of a 16-bit sample. */
	static byte alaw(int pcm) {
		int mask = 0xD5;
		int v = pcm >> 3;
		if (v < 0) {
			mask = 0x55;
			v = -v - 1;
		}
		int seg = 0;
		while (seg < 8 && v > (0x20 << seg) - 1) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4 | (seg < 2 ? v >> 1 : v >> seg) & 0xF;
		return (byte) (aval ^ mask);
	}

	/** The sample split into pictures (access units), each a list of NALs with their 4-byte start code. */
	static final class Sample {
		final List<List<byte[]>> units = new ArrayList<>();
		int fps = 25;
	}

	static synchronized Sample sample() {
		if (sample == null) {
			try {
				sample = parse(Files.readAllBytes(SAMPLE));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return sample;
	}

	static Sample parse(byte[] b) {
		Sample s = new Sample();
		List<Integer> starts = new ArrayList<>();
		for (int i = 0; i + 3 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1) {
				starts.add(i);
				i += 3;
			}
		}
		List<byte[]> unit = new ArrayList<>();
		boolean vcl = false;
		for (int k = 0; k < starts.size(); k++) {
			int from = starts.get(k), to = k + 1 < starts.size() ? starts.get(k + 1) : b.length;
			if (to - from < 5) {
				continue;
			}
			byte[] nal = Arrays.copyOfRange(b, from, to);
			int type = nal[4] & 0x1F;
			boolean slice = type == 1 || type == 5;
			// A new picture starts at a parameter set / SEI / delimiter after a slice, or at a slice
			// whose first_mb_in_slice is 0 (ue(v) "1") after a slice.
			if (vcl && (type == 6 || type == 7 || type == 8 || type == 9 || slice && (nal[5] & 0x80) != 0)) {
				s.units.add(unit);
				unit = new ArrayList<>();
				vcl = false;
			}
			if (type == 7) {
				s.fps = spsFps(nal);
			}
			unit.add(nal);
			vcl |= slice;
		}
		if (!unit.isEmpty()) {
			s.units.add(unit);
		}
		return s;
	}

	/** The frame rate from the SPS's VUI timing info (25 without one), within 1..60. */
	static int spsFps(byte[] nal) {
		Bits r = new Bits(nal, 5);
		try {
			int profile = (int) r.u(8);
			r.u(16); // constraint flags, level
			r.ue(); // sps id
			if (List.of(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
				int chroma = r.ue();
				if (chroma == 3) {
					r.u(1);
				}
				r.ue();
				r.ue();
				r.u(1);
				if (r.u(1) == 1) { // scaling matrices
					for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
						if (r.u(1) == 1) {
							for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64); j++) {
								if (next != 0) {
									next = (last + r.se() + 256) % 256;
								}
								last = next == 0 ? last : next;
							}
						}
					}
				}
			}
			r.ue(); // log2_max_frame_num
			int poc = r.ue();
			if (poc == 0) {
				r.ue();
			} else if (poc == 1) {
				r.u(1);
				r.se();
				r.se();
				for (int n = r.ue(); n > 0; n--) {
					r.se();
				}
			}
			r.ue(); // ref frames
			r.u(1);
			r.ue(); // width, height in macroblocks
			r.ue();
			if (r.u(1) == 0) {
				r.u(1);
			}
			r.u(1);
			if (r.u(1) == 1) { // cropping
				r.ue();
				r.ue();
				r.ue();
				r.ue();
			}
			if (r.u(1) == 0) {
				return 25;
			}
			if (r.u(1) == 1 && r.u(8) == 255) { // aspect ratio
				r.u(32);
			}
			if (r.u(1) == 1) {
				r.u(1);
			}
			if (r.u(1) == 1) { // video signal type
				r.u(4);
				if (r.u(1) == 1) {
					r.u(24);
				}
			}
			if (r.u(1) == 1) {
				r.ue();
				r.ue();
			}
			if (r.u(1) == 0) {
				return 25;
			}
			long units = r.u(32), scale = r.u(32);
			long fps = units == 0 ? 25 : Math.round(scale / (2.0 * units));
			return (int) Math.max(1, Math.min(60, fps));
		} catch (ArrayIndexOutOfBoundsException e) {
			return 25;
		}
	}

	/** Bit reader over an RBSP (emulation prevention bytes 00 00 03 skipped). */
	private static final class Bits {
		private final byte[] b;
		private int pos, bit, zeros;

		Bits(byte[] b, int pos) {
			this.b = b;
			this.pos = pos;
		}

		long u(int n) {
			long v = 0;
			for (int i = 0; i < n; i++) {
				if (bit == 0) {
					if (zeros >= 2 && b[pos] == 3) {
						pos++;
						zeros = 0;
					}
					zeros = b[pos] == 0 ? zeros + 1 : 0;
				}
				v = v << 1 | (b[pos] >> (7 - bit) & 1);
				if (++bit == 8) {
					bit = 0;
					pos++;
				}
			}
			return v;
		}

		int ue() {
			int lead = 0;
			while (u(1) == 0) {
				lead++;
			}
			return (int) ((1L << lead) - 1 + u(lead));
		}

		int se() {
			int k = ue();
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
	}

	static int num(String[] h, int i) {
		try {
			return i < h.length ? Integer.parseInt(h[i]) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
