// Stand-in for the video cloud platform (for tests and the start), not the real server.
// Recordings of the SDK port (PROTOCOL.txt): SEARCH lists a camera's recordings (platform-data.txt
// "record" lines) within a time range; PLAY streams them as a real recorder would: the sample
// H.264 (the same as live video) from the play time on, paced in real time, pts = ms since local
// midnight of the played day, going on over the gaps into the next recordings of the play range
// and ending (no more STREAM) at the end of the last one. JUMP restarts exactly at the jump time
// (with an IDR), PAUSE holds the stream, STOP ends the session.
package platform;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import platform.PlatformData.Camera;
import platform.PlatformData.Recording;
import platform.PlatformData.User;

class RecordSessions {
	static final int NO_RECORD = 4101, MAX_RECORDS = 1024;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** An open playback; position and pause are guarded by the object. */
	private static final class Play {
		final int playId;
		final LiveSessions.Client client;
		final String devChnId;
		final boolean audio;
		List<Recording> range; // the recordings to play, by start
		LocalDateTime position; // time of the next picture
		boolean paused, open = true;
		int restarts; // bumped by JUMP: the stream starts over at position with an IDR

		Play(int playId, LiveSessions.Client client, String devChnId, boolean audio) {
			this.playId = playId;
			this.client = client;
			this.devChnId = devChnId;
			this.audio = audio;
		}
	}

	private final PlatformData data;
	private final LiveSessions live;
	private final Map<Integer, Play> plays = new ConcurrentHashMap<>();

	RecordSessions(PlatformData data, LiveSessions live) {
		this.data = data;
		this.live = live;
	}

	/** Handles a request as LiveSessions.handle does; answers with a payload are sent here ("" returned). */
	String handle(LiveSessions.Client c, String[] h, List<String> args) {
		String seq = h.length > 1 ? h[1] : "0";
		switch (h[0]) {
		case "SEARCH": { // SEARCH <seq> <devId> <chnId>, payload start \0 end
			Camera cam = camera(c, h);
			if (cam == null) {
				return "" + LiveSessions.NO_CAMERA;
			}
			List<Recording> found = recordings(cam.devChnId(), time(args, 0), time(args, 1));
			if (found.isEmpty()) {
				return "" + NO_RECORD;
			}
			found = found.subList(0, Math.min(found.size(), MAX_RECORDS));
			List<String> out = new ArrayList<>();
			for (Recording r : found) {
				out.add(r.start());
				out.add(r.end());
				out.add("" + r.type());
			}
			c.send("RE " + seq + " 0 " + found.size(), String.join("\0", out).getBytes(StandardCharsets.UTF_8));
			return "";
		}
		case "PLAY": { // PLAY <seq> <devId> <chnId> <streamType>, payload rangeStart \0 rangeEnd \0 playTime
			Camera cam = camera(c, h);
			if (cam == null) {
				return "" + LiveSessions.NO_CAMERA;
			}
			LocalDateTime from = time(args, 0), to = time(args, 1), at = time(args, 2);
			List<Recording> range = from == null || to == null ? List.of() : recordings(cam.devChnId(), from, to);
			if (at == null || range.isEmpty() || !at.isBefore(end(range.get(range.size() - 1)))) {
				return "" + NO_RECORD;
			}
			Play p = new Play(live.newPlayId(), c, cam.devChnId(), LiveSessions.num(h, 4) == LiveSessions.ST_TS_MUX);
			p.range = range;
			p.position = at;
			plays.put(p.playId, p);
			SdkPort.daemon(() -> stream(p), "platform-record-" + p.playId);
			return "0 " + p.playId;
		}
		case "JUMP": { // JUMP <seq> <playId>, payload fileStart \0 fileEnd \0 playTime
			Play p = own(c, LiveSessions.num(h, 2));
			LocalDateTime at = time(args, 2);
			if (p == null || at == null) {
				return "" + LiveSessions.NO_SESSION;
			}
			synchronized (p) {
				p.position = at;
				p.restarts++;
				p.notifyAll();
			}
			return "0";
		}
		case "PAUSE": { // PAUSE <seq> <playId> <1 pause / 0 resume>
			Play p = own(c, LiveSessions.num(h, 2));
			if (p == null) {
				return "" + LiveSessions.NO_SESSION;
			}
			synchronized (p) {
				p.paused = LiveSessions.num(h, 3) == 1;
				p.notifyAll();
			}
			return "0";
		}
		case "STOP": { // STOP <seq> <playId>
			Play p = own(c, LiveSessions.num(h, 2));
			if (p == null) {
				return "" + LiveSessions.NO_SESSION;
			}
			close(p);
			return "0";
		}
		default:
			return null;
		}
	}

	/** Ends every playback of the connection (it went away). */
	void closeAll(LiveSessions.Client c) {
		for (Play p : plays.values()) {
			if (p.client == c) {
				close(p);
			}
		}
	}

	/** The open playbacks' play times, by playId (for tests). */
	Map<Integer, LocalDateTime> positions() {
		Map<Integer, LocalDateTime> m = new TreeMap<>();
		for (Play p : plays.values()) {
			synchronized (p) {
				m.put(p.playId, p.position);
			}
		}
		return m;
	}

	private void close(Play p) {
		synchronized (p) {
			p.open = false;
			p.notifyAll();
		}
		plays.remove(p.playId);
	}

	private Play own(LiveSessions.Client c, int playId) {
		Play p = plays.get(playId);
		return p != null && p.client == c ? p : null;
	}

	/** The camera of "<verb> <seq> <devId> <chnId>" if the user sees it and has the Playback right. */
	private Camera camera(LiveSessions.Client c, String[] h) {
		Camera cam = data.camera(LiveSessions.num(h, 2) + "_" + LiveSessions.num(h, 3));
		User u = data.users.get(c.user());
		return cam == null || u == null || !data.sees(u, cam.groupId()) || !"1".equals(u.playback) ? null : cam;
	}

	/** The camera's recordings overlapping [from, to), by start. */
	private List<Recording> recordings(String devChnId, LocalDateTime from, LocalDateTime to) {
		List<Recording> list = new ArrayList<>();
		if (from == null || to == null) {
			return list;
		}
		for (Recording r : data.recordings.getOrDefault(devChnId, List.of())) {
			if (LocalDateTime.parse(r.start(), TIME).isBefore(to) && end(r).isAfter(from)) {
				list.add(r);
			}
		}
		list.sort(Comparator.comparing(Recording::start));
		return list;
	}

	private static LocalDateTime end(Recording r) {
		return LocalDateTime.parse(r.end(), TIME);
	}

	private static LocalDateTime time(List<String> args, int i) {
		try {
			return i < args.size() ? LocalDateTime.parse(args.get(i).trim(), TIME) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---- streaming ----

	private void stream(Play p) {
		// Every recording plays the same looped sample pictures, and its audio is a generated
		// tone, not what was recorded for that camera and time.
		LiveSessions.Sample s = LiveSessions.sample();
		long frameNs = 1_000_000_000L / s.fps;
		int audioBytes = Math.min(2048, 8000 / s.fps);
		String prefix = "STREAM " + p.playId + " ";
		int restarts = -1, unit = 0;
		long start = 0, pic = 0, tone = 0;
		LocalDateTime base = null;
		while (true) {
			LocalDateTime at;
			synchronized (p) {
				long pausedAt = p.paused ? System.nanoTime() : 0;
				while (p.open && p.paused) {
					try {
						p.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (pausedAt != 0) {
					start += System.nanoTime() - pausedAt; // a pause holds the stream where it was
				}
				if (!p.open) {
					return;
				}
				if (restarts != p.restarts) { // the start or a jump: from the position, with an IDR
					restarts = p.restarts;
					base = p.position;
					start = System.nanoTime();
					pic = 0;
					unit = 0;
				}
				at = base.plus(pic * 1000 / s.fps, ChronoUnit.MILLIS);
				Recording in = null;
				for (Recording r : p.range) {
					if (end(r).isAfter(at)) {
						in = r;
						break;
					}
				}
				if (in == null) { // past the end of the last recording: the stream ends
					try {
						p.wait();
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
				LocalDateTime inStart = LocalDateTime.parse(in.start(), TIME);
				if (at.isBefore(inStart)) { // a gap: go on at the next recording's start
					base = inStart;
					start = System.nanoTime();
					pic = 0;
					unit = 0;
					continue;
				}
				p.position = at;
			}
			long wait = start + pic * frameNs - System.nanoTime();
			if (wait > 0) {
				synchronized (p) {
					try {
						p.wait(wait / 1_000_000, (int) (wait % 1_000_000));
					} catch (InterruptedException e) {
						return;
					}
					if (!p.open || p.paused || restarts != p.restarts || start + pic * frameNs > System.nanoTime()) {
						continue;
					}
				}
			}
			long pts = ChronoUnit.MILLIS.between(at.toLocalDate().atStartOfDay(), at);
			if (p.audio) {
				byte[] audio = new byte[audioBytes];
				for (int i = 0; i < audio.length; i++, tone++) {
					audio[i] = LiveSessions.alaw((int) (8000 * Math.sin(2 * Math.PI * 440 * tone / 8000)));
				}
				p.client.send(prefix + "0 " + pts, audio);
			}
			for (byte[] nal : s.units.get(unit)) {
				p.client.send(prefix + "1 " + pts, nal);
			}
			unit = (unit + 1) % s.units.size();
			pic++;
		}
	}
}
