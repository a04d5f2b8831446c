// Stand-in for the video cloud platform (for tests and the start), not the real server.
// The platform's data: read from one plain text file (see platform-data.txt for the line format),
// then kept in memory; subscription and password changes are never written back.
package platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlatformData {
	/** One recorded segment; times "yyyy-MM-dd HH:mm:ss", type = RECORD_TYPE ordinal. */
	public record Recording(String start, String end, int type) {
	}

	static class User {
		String id, name, passwordMd5, nickName;
		String gender = "", email = "", phone = "", organization = "", description = "";
		String realVideo, playback, download, ptz, firstLogin;
		final List<String> rootGroups = new ArrayList<>();
		final List<String> sites = new ArrayList<>();
		final Set<String> subscriptions = new LinkedHashSet<>(); // "<devId>_<chnId>_<groupId>"
	}

	record Group(String id, String parentId, String name) {
	}

	/** talkback: the camera takes talkback audio (its speaker is ready); false gives 0xA011. */
	record Camera(String devId, String chnId, String groupId, boolean online, String devName, String name,
			boolean talkback) {
		String devChnId() {
			return devId + "_" + chnId;
		}
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final List<Camera> cameras = new ArrayList<>();
	final Map<String, List<Recording>> recordings = new HashMap<>(); // by "<devId>_<chnId>"
	String version = "", versionUrl = "", versionForce = "0", changelog = "";

	static PlatformData load(Path file) throws IOException {
		PlatformData d = new PlatformData();
		int lineNo = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			lineNo++;
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			try {
				d.parse(f);
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + lineNo + ": bad line: " + line, e);
			}
		}
		return d;
	}

	private void parse(String[] f) {
		switch (f[0]) {
		case "version" -> {
			version = f[1];
			versionUrl = f[2];
			versionForce = f[3];
			changelog = f[4];
		}
		case "user" -> {
			User u = new User();
			u.id = String.valueOf(users.size() + 1);
			u.name = f[1];
			u.passwordMd5 = md5(f[2]);
			u.nickName = f[3];
			u.realVideo = f[4].substring(0, 1);
			u.playback = f[4].substring(1, 2);
			u.download = f[4].substring(2, 3);
			u.ptz = f[4].substring(3, 4);
			u.firstLogin = f[5];
			for (String g : f[6].split(",")) {
				if (!g.isBlank()) {
					u.rootGroups.add(g.strip());
				}
			}
			u.gender = field(f, 7);
			u.email = field(f, 8);
			u.phone = field(f, 9);
			u.organization = field(f, 10);
			u.description = field(f, 11);
			users.put(u.name, u);
		}
		case "site" -> user(f[1]).sites.add(f[2]);
		case "group" -> groups.put(f[1], new Group(f[1], f[2], f[3]));
		case "camera" -> cameras.add(new Camera(f[1], f[2], f[3], f[4].equals("1"), f[5], f[6], !field(f, 7).equals("0")));
		case "sub" -> user(f[1]).subscriptions.add(f[2] + "_" + f[3]);
		case "record" -> {
			String day = day(f[2]);
			recordings.computeIfAbsent(f[1], k -> new ArrayList<>())
					.add(new Recording(day + " " + f[3], day + " " + f[4], Integer.parseInt(f[5])));
		}
		default -> throw new IllegalArgumentException("unknown record type " + f[0]);
		}
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	/** "yyyy-MM-dd", "today" or "today-N" (N days ago), so the data set always has recent days. */
	private static String day(String s) {
		if (s.equals("today")) {
			return LocalDate.now().toString();
		}
		if (s.startsWith("today-")) {
			return LocalDate.now().minusDays(Integer.parseInt(s.substring(6))).toString();
		}
		return LocalDate.parse(s).toString();
	}

	private User user(String name) {
		User u = users.get(name);
		if (u == null) {
			throw new IllegalArgumentException("unknown user " + name);
		}
		return u;
	}

	/** The user if the md5 matches, else null. */
	synchronized User auth(String name, String md5) {
		User u = name == null ? null : users.get(name);
		return u != null && md5 != null && u.passwordMd5.equalsIgnoreCase(md5) ? u : null;
	}

	/** True if the group is one of the user's root groups or lies below one. */
	boolean sees(User u, String groupId) {
		for (Group g = groups.get(groupId); g != null; g = groups.get(g.parentId())) {
			if (u.rootGroups.contains(g.id())) {
				return true;
			}
		}
		return false;
	}

	List<Camera> visibleCameras(User u) {
		List<Camera> list = new ArrayList<>();
		for (Camera c : cameras) {
			if (sees(u, c.groupId())) {
				list.add(c);
			}
		}
		return list;
	}

	Camera camera(String devChnId) {
		for (Camera c : cameras) {
			if (c.devChnId().equals(devChnId)) {
				return c;
			}
		}
		return null;
	}

	Camera camera(String devChnId, String groupId) {
		for (Camera c : cameras) {
			if (c.devChnId().equals(devChnId) && c.groupId().equals(groupId)) {
				return c;
			}
		}
		return null;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
