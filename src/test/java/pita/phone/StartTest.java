/*
 * Checks the app's start state under Robolectric: the connect page shows while the wait, learn and
 * draw pages are hidden, the buttons have touch listeners, and the pager has three pages. It also
 * checks that SetViewOnce sets no view pager on an activity that has only been created.
 */
package pita.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import pita.phone.thread.SetViewOnce;

public class StartTest extends AppTest {
	@Test
	public void startShowsTheConnectPageAndWiresTheControls() {
		assertTrue(main.frag_set.isVisible());
		assertTrue(main.frag_wait.isHidden());
		assertTrue(main.frag_learn.isHidden() && main.frag_draw.isHidden());
		assertTrue(main.findViewById(R.id.set).isShown());
		assertNotNull(shadowOf(main.draw_button).getOnTouchListener());
		assertNotNull(shadowOf(main.learn_button).getOnTouchListener());
		assertNotNull(shadowOf(main.planeBtn).getOnTouchListener());
		// assertSame checks identity: all three colour buttons must share the one CATouchListener
		// instance.
		assertSame(main.CATouchListener, shadowOf(main.Color1).getOnTouchListener());
		assertSame(main.CATouchListener, shadowOf(main.Color2).getOnTouchListener());
		assertSame(main.CATouchListener, shadowOf(main.Color3).getOnTouchListener());
		assertEquals(3, main.mViewPager.getAdapter().getCount());
	}

	@Test
	public void viewPagerWaitsForItsLayout() {
		MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
		created.repeat_clock.cancel();
		new SetViewOnce(created).setViewPager();
		// The activity was only created, never started or resumed, so setViewPager must leave
		// mViewPager null.
		assertNull(created.mViewPager);
	}
}
