package pita.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class ConnectTest extends AppTest {

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static int image(View button) {
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void typedAddressConnects() throws Exception {
		connect("127.0.0.1");
		assertEquals("Connected!!!!", text(R.id.textview3));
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
		assertEquals(-Math.atan(1 / 9.0), main.fixa, 1e-6);
	}

	@Test
	public void pointerFollowsTheGyroscopeAndTheDrawArea() throws Exception {
		gravity(0, 0, 9.8f);
		connectAndLearn();
		gyro(0, 0, 0);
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
}
