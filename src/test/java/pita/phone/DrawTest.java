/*
 * Tests the draw page controls against the PC: held colour-mix buttons, the colour ring, the
 * stroke, stamp and tool dialogs, backgrounds, templates, canvas commands, the plane pad with its
 * pinch, and the RYB mixing arithmetic. Each action is checked by the line the PC receives and,
 * where there is one, by the image or colour the phone shows.
 */
package pita.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pita.phone.view.ColorPickerDialog;

public class DrawTest extends AppTest {

	int shownColor() {
		return ((ColorDrawable) main.bbg.getBackground()).getColor();
	}

	/** Holds a colour-mix button for ms milliseconds; returns the colour sent. */
	int hold(int id, long ms) throws Exception {
		View button = main.findViewById(id);
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		Thread.sleep(ms);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
		line("2 " + main.val_color);
		assertEquals(main.val_color, shownColor());
		return main.val_color;
	}

	@Test
	public void colourButtonsMixSendAndPreview() throws Exception {
		connectAndLearn();
		int shortRed = hold(R.id.add_red_h, 0);
		assertTrue(shadowOf(main.sp).wasResourcePlayed(R.raw.giuuuuu));
		click("white");
		line("2 -1");
		int longRed = hold(R.id.add_red_h, 600);
		assertTrue((longRed & 0xFF00) < (shortRed & 0xFF00)); // redder
		assertNotEquals(hold(R.id.add_yellow_h, 300), hold(R.id.add_blue_h, 300));
		click("colour ring");
		Dialog ring = ShadowDialog.getLatestDialog();
		assertTrue(ring instanceof ColorPickerDialog);
		View view = ((ViewGroup) ring.findViewById(android.R.id.content)).getChildAt(0);
		int size = view.getWidth();
		// The ring's bottom is a quarter turn clockwise from the right, halfway from magenta to
		// blue, which colorAt rounds to 0xFF8000FF. The release at the centre falls inside the
		// disc and confirms the colour.
		touch(view, MotionEvent.ACTION_DOWN, size / 2, size - 2); // the ring's bottom: magenta to blue
		touch(view, MotionEvent.ACTION_UP, size / 2, size / 2);
		assertFalse(ring.isShowing());
		line("2 " + 0xFF8000FF);
		assertEquals(0xFF8000FF, shownColor());
	}

	/**
	 * STROKES, IMAGES and BUTTONS are parallel: entry i holds the code sent, the icon shown and
	 * the dialog button. The first eight are in the brush dialog and the last four in the stamp
	 * dialog.
	 */
	static final int[] STROKES = { 2, 3, 4, 9, 5, 6, 7, 8, 11, 12, 13, 14 };
	static final int[] IMAGES = { R.drawable.stroke_small2, R.drawable.stroke_medium2,
			R.drawable.stroke_large2, R.drawable.stroke_zigzag2, R.drawable.stroke_wobble2,
			R.drawable.stroke_brush2, R.drawable.stroke_bristle2, R.drawable.stroke_calligraphy2,
			R.drawable.stamp_circle_black, R.drawable.stamp_circle_white, R.drawable.stamp_donut,
			R.drawable.stamp_cross };
	static final int[] BUTTONS = { R.id.stk0, R.id.stk1, R.id.stk2, R.id.stk3, R.id.stk4, R.id.stk5,
			R.id.stk6, R.id.stk7, R.id.stamp0, R.id.stamp1, R.id.stamp2, R.id.stamp3 };

	@Test
	public void strokesAndToolsAreSentAndShown() throws Exception {
		connectAndLearn();
		for (int i = 0; i < STROKES.length; i++) {
			click(i < 8 ? "brush" : "stamp");
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(BUTTONS[i]).performClick();
			assertFalse(dialog.isShowing());
			line("3 " + STROKES[i]);
			assertEquals(IMAGES[i], image(main.recent_brush));
		}
		click("eraser");
		line("3 0 3");
		SeekBar bar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar1);
		// The eraser first sends size 3; dragging to 7 sends 3 0 7, and the erase tool later
		// reuses that size.
		drag(bar, 7);
		line("3 0 7");
		click("fill");
		line("3 1");
		assertEquals(R.drawable.stroke_fill2, image(main.recent_brush));
		click("erase");
		line("3 0 7");
		assertEquals(R.drawable.stroke_erase2, image(main.recent_brush));
		click("hand");
		line("3 10");
		assertEquals(R.drawable.stroke_hand2, image(main.recent_brush));
	}

	static void drag(SeekBar bar, int to) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(to);
		listener.onStopTrackingTouch(bar);
	}

	@Test
	public void eraserSizeNeverGoesBelowOne() {
		main.tool_eraser(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar1);
		drag(bar, 0);
		// A drag to 0 is raised to 1 in the bar, in its label and in val_eraserSize.
		assertEquals(1, bar.getProgress());
		assertEquals("1", ((TextView) dialog.findViewById(R.id.seekbar_value)).getText().toString());
		assertEquals(1, main.val_eraserSize);
		main.tool_eraser(null);
		bar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar1);
		drag(bar, bar.getProgress()); // a touch that moves nothing keeps the size
		assertEquals(1, main.val_eraserSize);
	}

	@Test
	public void backgroundsTemplatesAndCanvasCommands() throws Exception {
		connectAndLearn();
		for (int i = 0; i < 7; i++) {
			click("bg" + (i + 1));
			// The first two background codes are swapped: bg1 sends 4 2, bg2 sends 4 1, and from
			// bg3 on each sends its own number, e.g. bg5 sends 4 5. Template tp i sends 13 i.
			line("4 " + (i == 0 ? 2 : i == 1 ? 1 : i + 1));
			click("tp" + i);
			line("13 " + i);
		}
		click("tools");
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertTrue(main.frag_hiden.isHidden());
		click("undo");
		line("6");
		click("clear");
		line("7");
		click("add");
		line("9");
		// bompbtn toggles. The first click sends 14 1 and shows bomp; the second sends 14 0 and
		// shows bompno, each checked after the hit flag and a gravity event.
		main.bompbtn.performClick();
		line("14 1");
		await(() -> main.cv.hitbtnWait);
		gravity(0, 0, 9.8f);
		assertEquals(R.drawable.bomp, image(main.bompbtn));
		main.bompbtn.performClick();
		line("14 0");
		await(() -> main.cv.hitbtnWait);
		gravity(0, 0, 9.8f);
		assertEquals(R.drawable.bompno, image(main.bompbtn));
	}

	static void pinch(View v, int action, float x0, float x1) {
		// Builds one event with two pointers, ids 0 and 1, that differ only in x.
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		p[1].id = 1;
		c[0].x = x0;
		c[1].x = x1;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void planeSendsSizesStrokesAndPinch() throws Exception {
		connectAndLearn();
		int w = (int) (main.W / 5f), h = (int) (main.H / 5f);
		click("plane");
		assertTrue(main.frag_plane.isVisible() && main.frag_draw.isHidden());
		// The plane reports its size as a fifth of W and H, height first; after turn the order is
		// width first.
		line("15 0 0 " + h + " " + w);
		View pad = main.planeBtn;
		touch(pad, MotionEvent.ACTION_DOWN, main.W / 2, main.H / 2);
		line("0 0 0 1");
		touch(pad, MotionEvent.ACTION_MOVE, main.W / 2 - 50, main.H / 2 + 100);
		// A move of 50 left and 100 down is sent as 20 and -10: a fifth of each, in swapped order.
		line("0 20 -10 1");
		assertSame(main.svThr.baseBitmap, ((BitmapDrawable) main.planeBtn.getDrawable()).getBitmap());
		// The second pointer goes down 100 apart from the first and moves to 200 apart, a factor
		// of 2, which is sent as 21 2.0.
		pinch(pad, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200);
		pinch(pad, MotionEvent.ACTION_MOVE, 100, 300);
		line("21 2.0");
		click("turn");
		assertEquals(0, main.planeType);
		line("15 0 0 " + w + " " + h);
		click("close");
		line("16");
		assertTrue(main.frag_draw.isVisible() && main.frag_plane.isHidden());
	}

	@Test
	public void mixColorsMixesInRybAndShowsRgb() {
		ColorAddOnTouchListener mix = main.CATouchListener;
		assertEquals(Color.rgb(255, 0, 0), mix.mixColors(mix.intRED, 0, 100));
		assertEquals(Color.rgb(255, 255, 0), mix.mixColors(mix.intYELLOW, 0, 100));
		assertEquals(Color.rgb(41, 95, 153), mix.mixColors(mix.intBLUE, 0, 100));
		// Equal parts yellow and red give rgb(255, 159, 63), and that call leaves intRYB_t at
		// rgb(127, 127, 0).
		assertEquals(Color.rgb(255, 159, 63), mix.mixColors(mix.intYELLOW, mix.intRED, 50));
		assertEquals(Color.rgb(127, 127, 0), mix.intRYB_t);
		assertEquals(Color.rgb(255, 247, 247), mix.mixColors(mix.intRED, 0, 5566)); // 3 %
	}
}
