package pita.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheConnectPageAndWiresTheControls() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
		MainActivity main = c.get();
		main.svThr.join(5000);
		c.postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.frag_set.isVisible());
		assertTrue(main.frag_wait.isHidden());
		assertTrue(main.frag_learn.isHidden() && main.frag_draw.isHidden());
		assertTrue(main.findViewById(R.id.set).isShown());
		assertNotNull(shadowOf(main.draw_button).getOnTouchListener());
		assertNotNull(shadowOf(main.learn_button).getOnTouchListener());
		assertNotNull(shadowOf(main.planeBtn).getOnTouchListener());
		assertSame(main.CATouchListener, shadowOf(main.Color1).getOnTouchListener());
		assertSame(main.CATouchListener, shadowOf(main.Color2).getOnTouchListener());
		assertSame(main.CATouchListener, shadowOf(main.Color3).getOnTouchListener());
		assertEquals(3, main.mViewPager.getAdapter().getCount());
	}
}
