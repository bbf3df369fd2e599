// Stand-in for the drawing program on the PC, which can't be had here: it plays the PC's part of
// the phone's protocol. Run it beside the app with `java stubs/PcStandIn.java [port]` (8591).
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

/**
 * Listens for the phone's UDP lines on the port. A PITA_IP_REQUEST is answered once per (phone,
 * pass) with PITA_IP_RESPOND; then the phone's command port is connected and kept. Every line is
 * printed (a position line only when the position differs from the last); the phone's positions
 * and colour are drawn into a picture that is sent back as its screenshot and thumbnail (12) and
 * kept as its projects (11, 17, 18); a recording (5) is saved to a file; hit mode (14) is
 * confirmed with command 3 or 4. Lines typed on standard input are commands for the phone: an
 * integer (1..6, or 10 + n), or "bye" to close the connection.
 */
public class PcStandIn {
	static final int W = 320, H = 240;

	/** A connected phone. */
	static class Phone {
		int pass;
		Socket socket;
		DataOutputStream commands;
	}

	final int port;
	DatagramSocket udp;
	public int hitmode = 0;
	int nextId = 1;
	final Set<String> answered = new HashSet<>();
	final Map<Integer, Phone> phones = new HashMap<>();
	Phone latest;
	/** Every line printed, in order. */
	public final List<String> printed = new CopyOnWriteArrayList<>();
	String lastPosition = "";
	public Path lastVoice;

	// the drawing: strokes of points, each in the colour it was drawn in
	final List<List<int[]>> strokes = new ArrayList<>();
	final List<Color> strokeColors = new ArrayList<>();
	final Map<Integer, BufferedImage> projects = new HashMap<>();
	BufferedImage base; // a loaded project, drawn under the strokes
	Color color = Color.BLACK;
	boolean drawing = false;
	int x = 0, y = 0;

	public PcStandIn(int port) {
		this.port = port;
		System.setProperty("java.awt.headless", "true");
	}

	public static void main(String[] args) throws Exception {
		PcStandIn pc = new PcStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8591);
		pc.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			pc.command(line.trim());
	}

	/** Starts listening for the phone's lines. */
	public void start() throws IOException {
		udp = new DatagramSocket(port);
		print("listening on UDP " + port);
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while (!udp.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					udp.receive(packet);
				} catch (IOException e) {
					return;
				}
				String line = new String(packet.getData(), 0, packet.getLength());
				try {
					receive(line.trim());
				} catch (RuntimeException e) {
					print("bad line: " + line);
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		udp.close();
		synchronized (this) {
			for (Phone phone : phones.values())
				closeConnection(phone);
		}
	}

	synchronized void print(String line) {
		System.out.println(line);
		printed.add(line);
	}

	/** One line from the phone. */
	synchronized void receive(String line) {
		String[] w = line.split(" +");
		if (w[0].equals("PITA_IP_REQUEST")) {
			if (answered.add(w[1] + " " + w[2])) {
				print(line);
				answer(w[1], Integer.parseInt(w[2]));
			}
			return;
		}
		Phone phone = phones.get(Integer.parseInt(w[0]));
		int mode = Integer.parseInt(w[1]);
		if (mode == 0) {
			String position = w[2] + " " + w[3] + " " + w[4];
			if (!position.equals(lastPosition))
				print(line);
			lastPosition = position;
			move(Integer.parseInt(w[2]), Integer.parseInt(w[3]), w[4].equals("1"));
			return;
		}
		print(line);
		if (phone == null)
			return;
		switch (mode) {
		case 2:
			color = new Color(Integer.parseInt(w[2]) & 0xFFFFFF);
			break;
		case 5:
			if (w[3].equals("1") && w[4].equals("1"))
				background(() -> saveVoice(w[2], port - 1 - phone.pass));
			break;
		case 6:
			if (!strokes.isEmpty()) {
				strokes.remove(strokes.size() - 1);
				strokeColors.remove(strokeColors.size() - 1);
			}
			break;
		case 7:
			strokes.clear();
			strokeColors.clear();
			base = null;
			break;
		case 11:
			projects.put(Integer.parseInt(w[3]), picture(W, H));
			sendProject(w[2], phone.pass, Integer.parseInt(w[3]));
			break;
		case 12:
			byte[] screen = png(picture(W, H)), small = png(picture(W / 4, H / 4));
			background(() -> send(w[2], port - 1001 - phone.pass, null, screen));
			background(() -> send(w[2], port - 2001 - phone.pass, null, small));
			break;
		case 14:
			hitmode = Integer.parseInt(w[2]);
			command(phone, hitmode == 0 ? 3 : 4);
			break;
		case 17:
			if (projects.containsKey(Integer.parseInt(w[2]))) {
				base = projects.get(Integer.parseInt(w[2]));
				strokes.clear();
				strokeColors.clear();
			}
			break;
		case 18:
			sendProject(w[2], phone.pass, Integer.parseInt(w[3]));
			break;
		}
	}

	void move(int y, int x, boolean draw) {
		this.y = y;
		this.x = x;
		if (draw && !drawing) {
			strokes.add(new ArrayList<>());
			strokeColors.add(color);
		}
		drawing = draw;
		if (draw)
			strokes.get(strokes.size() - 1).add(new int[] { x, y });
	}

	/** The drawing so far, w by h, with the pointer as a grey ring. */
	synchronized BufferedImage picture(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.scale(w / (double) W, h / (double) H);
		g.drawImage(base, 0, 0, null);
		g.translate(W / 2, H / 2);
		g.setStroke(new BasicStroke(4));
		for (int i = 0; i < strokes.size(); i++) {
			g.setColor(strokeColors.get(i));
			List<int[]> s = strokes.get(i);
			for (int j = 0; j < s.size(); j++) {
				int[] a = s.get(Math.max(j - 1, 0)), b = s.get(j);
				g.drawLine(a[0] / 4, a[1] / 4, b[0] / 4, b[1] / 4);
			}
		}
		g.setColor(Color.GRAY);
		g.drawOval(x / 4 - 6, y / 4 - 6, 12, 12);
		g.dispose();
		return image;
	}

	static byte[] png(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	void sendProject(String ip, int pass, int n) {
		BufferedImage project = projects.containsKey(n) ? projects.get(n) : picture(W, H);
		byte[] picture = png(project);
		background(() -> send(ip, port - 3001 - pass, n, picture));
	}

	/** Connects to the phone's server at ip:port (retrying while it starts) and sends a picture. */
	void send(String ip, int port, Integer slot, byte[] picture) throws Exception {
		try (Socket socket = connect(ip, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			if (slot != null)
				out.writeInt(slot);
			out.write(picture);
		}
		print("sent " + picture.length + " bytes to port " + port);
	}

	void saveVoice(String ip, int port) throws Exception {
		try (Socket socket = connect(ip, port)) {
			byte[] wav = socket.getInputStream().readAllBytes();
			Path file = Files.createTempFile("pita-voice", ".wav");
			Files.write(file, wav);
			lastVoice = file;
			print("voice: " + wav.length + " bytes saved to " + file);
		}
	}

	/** Answers the phone's request, then connects to its command port and keeps that. */
	void answer(String ip, int pass) {
		Phone phone = new Phone();
		phone.pass = pass;
		int id = nextId++;
		phones.put(id, phone);
		background(() -> {
			try (Socket socket = connect(ip, port - 1 - pass)) {
				String respond = "PITA_IP_RESPOND " + socket.getLocalAddress().getHostAddress() + " "
						+ id + " " + hitmode;
				new DataOutputStream(socket.getOutputStream()).writeUTF(respond);
				print(respond);
			}
			Socket socket = connect(ip, port + 1 + pass);
			synchronized (this) {
				phone.socket = socket;
				phone.commands = new DataOutputStream(socket.getOutputStream());
				latest = phone;
			}
			print("phone " + id + " connected");
		});
	}

	/** A line typed by the user: a command for the latest phone, or "bye". */
	public synchronized void command(String line) {
		if (latest == null) {
			print("no phone connected");
		} else if (line.equals("bye")) {
			closeConnection(latest);
			print("bye");
		} else if (line.matches("\\d+")) {
			command(latest, Integer.parseInt(line));
		}
	}

	void command(Phone phone, int command) {
		try {
			phone.commands.writeInt(command);
			phone.commands.flush();
			print("command " + command);
		} catch (IOException | NullPointerException e) {
			print("command " + command + " not sent: " + e);
		}
	}

	static void closeConnection(Phone phone) {
		try {
			if (phone.socket != null)
				phone.socket.close();
		} catch (IOException e) {
		}
	}

	/** The phone opens its servers when it sends the line: connect once one listens. */
	public static Socket connect(String ip, int port) throws Exception {
		for (int tries = 1;; tries++) {
			try {
				return new Socket(ip, port);
			} catch (ConnectException e) {
				if (tries == 200)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	interface Job {
		void run() throws Exception;
	}

	void background(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				print("failed: " + e);
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
