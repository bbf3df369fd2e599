/*
 * Tests the path from the connect button to the PC and back: discovery by typed address or subnet
 * scan, the reply the WaitServer takes, PC commands reaching the UI, and the instruction lines
 * Transfer sends. Some tests drive the UI against a PcStandIn. Others run Broadcast, WaitServer or
 * Transfer directly against sockets opened here, calling run or start themselves.
 */
package pita.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import pita.phone.net.Transfer;
import pita.phone.thread.Broadcast;
import pita.phone.thread.WaitServer;

import stubs.PcStandIn;

public class ConnectTest extends AppTest {

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void typedAddressConnects() throws Exception {
		connect("127.0.0.1");
		assertEquals("Connected!!!!", text(R.id.textview3));
		// The PC's PITA_IP_RESPOND line carries the phone's ID as its third word, and the ID label
		// must show it after User.
		String respond = pc.printed.stream().filter(l -> l.startsWith("PITA_IP_RESPOND")).findFirst().get();
		assertEquals("User " + respond.split(" ")[2], text(R.id.ID));
		assertTrue(main.frag_learn.isVisible() && main.frag_set.isHidden());
		line("0 0 0 0");
	}

	@Test
	public void emptyFieldScansTheSubnet() throws Exception {
		connect("");
		assertEquals("Connected!!!!", text(R.id.textview3));
		assertTrue(main.frag_learn.isVisible());
		line("0 0 0 0");
	}

	@Test
	public void noPcGivesServerNotFound() {
		// No PcStandIn is started here, so the click finds no server.
		main.findViewById(R.id.set).performClick();
		assertTrue(text(R.id.textview3).contains("Server not found"));
		assertEquals(R.drawable.bg_wifin, image(main.findViewById(R.id.set)));
		assertFalse(main.transfer.allowed);
	}

	@Test
	public void learnShowsTheDrawPage() throws Exception {
		gravity(1, 0, 9);
		connectAndLearn();
		assertTrue(main.frag_draw.isVisible() && main.frag_hiden.isVisible() && main.frag_learn.isHidden());
		// With gravity (1, 0, 9) the expected fixa is -atan(1/9), about -0.1107 rad.
		assertEquals(-Math.atan(1 / 9.0), main.fixa, 1e-6);
	}

	@Test
	public void pointerFollowsTheGyroscopeAndTheDrawArea() throws Exception {
		gravity(0, 0, 9.8f);
		connectAndLearn();
		gyro(0, 0, 0);
		// A gyroscope reading of 1 on x turns the pointer line into 0 0 21 0. Pressing the draw
		// area sets the last field to 1, and a 50-pixel move right puts 10 in the second field.
		gyro(1, 0, 0);
		line("0 0 21 0");
		touch(main.draw_button, MotionEvent.ACTION_DOWN, 100, 100);
		line("0 0 21 1");
		touch(main.draw_button, MotionEvent.ACTION_MOVE, 150, 100);
		line("0 10 21 1");
		touch(main.draw_button, MotionEvent.ACTION_UP, 150, 100);
		line("0 0 21 0");
		click("centre");
		gyro(0, 0, 0);
		line("0 0 0 0");
	}

	@Test
	public void pcCommandsReachThePhone() throws Exception {
		connectAndLearn();
		pc.command("1");
		// As in stopTraffic, a gravity event follows each awaited flag before the UI is checked.
		await(() -> main.cv.strokebtnWait);
		gravity(0, 0, 9.8f);
		assertEquals("你現在切換 hand模式", dialogText());
		assertEquals(R.drawable.stroke_hand2, image(main.recent_brush));
		pc.command("2");
		await(() -> main.cv.strokebtnWait);
		gravity(0, 0, 9.8f);
		assertEquals("你現在切換 brush模式", dialogText());
		assertEquals(R.drawable.stroke_small2, image(main.recent_brush));
		line("3 2");
		pc.command("4");
		await(() -> main.cv.hitbtnWait);
		gravity(0, 0, 9.8f);
		assertEquals(R.drawable.bomp, image(main.bompbtn));
		pc.command("5");
		await(() -> main.frag_wait.isVisible());
		pc.command("6");
		await(() -> main.frag_wait.isHidden());
		pc.command("13");
		line("18 127.0.0.1 3");
		pc.command("bye");
		await(() -> main.cv.serverClose);
		gravity(0, 0, 9.8f);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("連接已中斷", dialogText());
		notice.findViewById(R.id.handcancel).performClick();
		idle();
		assertTrue(main.frag_set.isVisible() && main.frag_draw.isHidden());
		assertFalse(main.transfer.allowed);
		main.receiver.join(5000);
		// Binding this port succeeds only if the receiver has let it go, so the test fails here
		// while the port is still held.
		new ServerSocket(main.transfer.port + 1 + main.randPass).close();
	}

	@Test
	public void menuTouchEntersAndLeavesThePlane() throws Exception {
		connectAndLearn();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("Touch", menu.getItem(0).getTitle());
		main.onOptionsItemSelected(menu.getItem(0));
		idle();
		assertTrue(main.frag_plane.isVisible() && main.frag_draw.isHidden());
		line("15 ");
		main.onOptionsItemSelected(menu.getItem(0));
		idle();
		assertTrue(main.frag_draw.isVisible() && main.frag_plane.isHidden());
		line("16");
	}

	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.handmodemsg)).getText().toString();
	}

	static String receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return new String(packet.getData(), 0, packet.getLength());
	}

	@Test
	public void broadcastScansUnlessGivenFourNumbersUpTo255() throws Exception {
		try (DatagramSocket pc5 = new DatagramSocket(new InetSocketAddress("127.0.0.5", 8591))) {
			pc5.setSoTimeout(300);
			String request = "PITA_IP_REQUEST 127.0.0.1 " + main.randPass;
			// Empty, short, non-numeric, out-of-range, negative and five-part inputs must all fall
			// back to the scan and reach pc5 with the request line.
			for (String typed : new String[] { "", "127.0.0", "127.0.0.x", "127.0.0.256", "127.0.0.-1", "127.0.0.1.1" }) {
				new Broadcast(main, typed).run();
				assertEquals(typed, request, receive(pc5));
			}
			new Broadcast(main, "127.0.0.9").run();
			assertNull(receive(pc5));
			new Broadcast(main, "127.0.0.5").run();
			assertEquals(request, receive(pc5));
		}
	}

	/** The PC's reply to the WaitServer, as the PC sends it. */
	void reply(String message) throws Exception {
		// With randPass 7 the WaitServer is reached at 8591 - 1 - 7 = 8583.
		main.randPass = 7;
		WaitServer wait = new WaitServer(main);
		wait.start();
		try (Socket pc = PcStandIn.connect("127.0.0.1", 8591 - 1 - 7)) {
			new DataOutputStream(pc.getOutputStream()).writeUTF(message);
		}
		wait.join(5000);
		assertTrue(wait.received);
	}

	@Test
	public void waitServerTakesAddressIdAndHitModeFromTheReplyOnly() throws Exception {
		reply("PITA_IP_RESPOND 127.0.0.2 42 1");
		assertEquals("127.0.0.2", main.gotIP);
		assertEquals(42, main.transfer.ID);
		assertTrue(main.cv.hitbtnWait && main.cv.tar == 4);
		main.cv.hitbtnWait = false;
		// A reply with a different first word must leave the address, ID and hit flag as the first
		// reply set them.
		reply("PITA_IP_HELLO 127.0.0.3 43 0");
		assertEquals("127.0.0.2", main.gotIP);
		assertEquals(42, main.transfer.ID);
		assertFalse(main.cv.hitbtnWait);
	}

	static void ticks(Transfer transfer, DatagramSocket pc, String... lines) throws Exception {
		for (String line : lines) {
			// Each run sends one datagram, which must equal the next expected line.
			transfer.run();
			assertEquals(line, receive(pc));
		}
	}

	@Test
	public void transferSendsInstructionLinesAndHoldsSomeModes() throws Exception {
		try (DatagramSocket pcPort = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			pcPort.setSoTimeout(1000);
			Transfer transfer = new Transfer(main);
			transfer.port = pcPort.getLocalPort();
			transfer.ID = 7;
			transfer.allowed = true;
			main.serverAddr = InetAddress.getLoopbackAddress();
			main.gypos[0] = 0.01f;
			main.gypos[1] = 0.02f;
			main.planeX = 3;
			main.planeX_r = 1;
			main.planeY = 5;
			main.planeY_r = 2;
			main.val_draw = 1;
			main.cnt = 7;
			// Each line starts with ID 7 and the mode. The last field of the pointer line starts
			// at cnt 7 and rises by one with each pointer line, reaching 11 by the end.
			ticks(transfer, pcPort, "7 0 17 27 1 7");
			main.planeMode = 1; // the plane's own offsets
			ticks(transfer, pcPort, "7 0 18 25 1 8");
			main.val_stroke = 0;
			main.val_eraserSize = 4;
			main.val_mode = 3;
			// Mode 3 is sent on five runs before the pointer line returns; mode 4 below is sent
			// once.
			ticks(transfer, pcPort, "7 3 0 4", "7 3 0 4", "7 3 0 4", "7 3 0 4", "7 3 0 4", "7 0 18 25 1 9");
			main.val_background = 5;
			main.val_mode = 4;
			ticks(transfer, pcPort, "7 4 5", "7 0 18 25 1 10");
			main.hitmode = 1;
			main.val_mode = 14;
			ticks(transfer, pcPort, "7 14 0");
			transfer.special = true;
			transfer.special_queue.add(4);
			main.val_mode = 3;
			// With special set, the same five mode-3 lines come first, then the queued 4 is taken
			// and sent as mode 4.
			ticks(transfer, pcPort, "7 3 0 4", "7 3 0 4", "7 3 0 4", "7 3 0 4", "7 3 0 4");
			transfer.run(); // takes 4 from the queue
			ticks(transfer, pcPort, "7 4 5");
			transfer.run(); // the queue is empty: special ends
			ticks(transfer, pcPort, "7 0 18 25 1 11");
		}
	}
}
