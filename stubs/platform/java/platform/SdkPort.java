// Stand-in for the video cloud platform (for tests and the start), not the real server.
// The platform side of the SDK wire protocol (stubs/platform/PROTOCOL.txt): one TCP connection per
// client; frames are a 4-byte big-endian length, a header line ending in '\n', then an optional
// payload of NUL-separated UTF-8 strings (media and talkback audio: raw bytes). Live sessions,
// PTZ and talkback are LiveSessions'.
package platform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class SdkPort {
	static final int LOGIN_FAILED = 40963;
	static final int NOT_SUPPORTED = 1;

	private final PlatformData data;
	private final ServerSocket serverSocket;
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	final LiveSessions live;
	final RecordSessions records;

	SdkPort(PlatformData data, InetAddress address, int port) throws IOException {
		this.data = data;
		live = new LiveSessions(data);
		records = new RecordSessions(data, live);
		serverSocket = new ServerSocket(port, 50, address);
		daemon(this::acceptLoop, "platform-sdk-accept");
	}

	int getPort() {
		return serverSocket.getLocalPort();
	}

	void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		for (Conn c : conns) {
			c.close();
		}
	}

	boolean isOnline(String user) {
		return !connsOf(user).isEmpty();
	}

	/** Sends KICKOUT to every connection of the user; they stop being logged in (the socket stays open). */
	void kick(String user, int type) {
		for (Conn c : connsOf(user)) {
			c.user = null;
			c.send("KICKOUT " + type);
		}
	}

	/** Sends EVENT to every logged-in connection of the given users; returns how many got it. */
	int sendEvent(List<String> users, String header, String... strings) {
		int n = 0;
		for (String u : users) {
			for (Conn c : connsOf(u)) {
				c.send(header, strings);
				n++;
			}
		}
		return n;
	}

	private List<Conn> connsOf(String user) {
		List<Conn> list = new ArrayList<>();
		for (Conn c : conns) {
			if (user != null && user.equals(c.user)) {
				list.add(c);
			}
		}
		return list;
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Conn c = new Conn(serverSocket.accept());
				conns.add(c);
				daemon(c::run, "platform-sdk-conn");
			} catch (IOException e) {
				return; // closed by stop()
			}
		}
	}

	static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private class Conn implements LiveSessions.Client {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		volatile String user; // set while logged in

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true); // streams are many small frames
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		void run() {
			try {
				while (true) {
					int n = in.readInt();
					if (n < 1 || n > 64 << 20) {
						break;
					}
					byte[] frame = new byte[n];
					in.readFully(frame);
					int nl = 0;
					while (nl < n && frame[nl] != '\n') {
						nl++;
					}
					String header = new String(frame, 0, nl, StandardCharsets.US_ASCII);
					List<String> strings = new ArrayList<>();
					if (nl + 1 < n) {
						for (String s : new String(frame, nl + 1, n - nl - 1, StandardCharsets.UTF_8).split("\0", -1)) {
							strings.add(s);
						}
					}
					byte[] payload = Arrays.copyOfRange(frame, Math.min(nl + 1, n), n);
					if (!handle(header.split(" "), strings, payload)) {
						break;
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
			}
		}

		/** Handles one request; false closes the connection. */
		boolean handle(String[] h, List<String> args, byte[] payload) {
			String seq = h.length > 1 ? h[1] : "0";
			switch (h[0]) {
			case "LOGIN" -> {
				String name = args.size() > 0 ? args.get(0) : "";
				if (data.auth(name, args.size() > 1 ? args.get(1) : "") == null) {
					send("RE " + seq + " " + LOGIN_FAILED);
					return true;
				}
				synchronized (SdkPort.this) {
					user = null;
					kick(name, 0);
					user = name;
				}
				send("RE " + seq + " 0");
			}
			case "LOGOUT" -> {
				user = null;
				send("RE " + seq + " 0");
				return false;
			}
			default -> { // live sessions, PTZ, talkback
				String reply = live.handle(this, h, args, payload);
				if (reply == null) { // record search and playback
					reply = records.handle(this, h, args);
				}
				if (reply == null) {
					send("RE " + seq + " " + NOT_SUPPORTED);
				} else if (!reply.isEmpty()) {
					send("RE " + seq + " " + reply);
				}
			}
			}
			return true;
		}

		synchronized void send(String header, String... strings) {
			send(header, String.join("\0", strings).getBytes(StandardCharsets.UTF_8));
		}

		/** One frame in one write: length, header line, binary payload. */
		@Override
		public synchronized void send(String header, byte[] payload) {
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(new byte[4]);
				b.write((header + "\n").getBytes(StandardCharsets.US_ASCII));
				b.write(payload);
				byte[] frame = b.toByteArray();
				int n = frame.length - 4;
				frame[0] = (byte) (n >>> 24);
				frame[1] = (byte) (n >>> 16);
				frame[2] = (byte) (n >>> 8);
				frame[3] = (byte) n;
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		@Override
		public String user() {
			return user;
		}

		void close() {
			user = null;
			live.closeAll(this);
			records.closeAll(this);
			conns.remove(this);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
