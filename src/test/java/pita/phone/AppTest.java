/*
 * Base for the app's Robolectric tests: each test starts MainActivity with two shadow sensors and
 * a loopback Wi-Fi address, and may connect it to a PcStandIn on port 8591. Helpers drive the UI
 * through clicks by visible text, touches and sensor events, and then run the main looper. await
 * and line poll for results, and line reads the PC's printed lines in order. stopTraffic cancels
 * the app's timer and threads after each test.
 */
package pita.phone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.PcStandIn;

/**
 * Starts the app as Android does, on a phone with gravity and gyroscope sensors whose Wi-Fi address
 * is 127.0.0.1; connects it to the PC stand-in as a user would. Never pauses the app: that exits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	MainActivity main;
	PcStandIn pc;
	Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
	Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
	long time = 0;
	int seen = 0;

	@Before
	public void startApp() throws Exception {
		// Sensors and Wi-Fi info are set between create and start, so they are in place before the
		// activity's start callback runs.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create();
		main = app.get();
		sensors().addSensor(gravity);
		sensors().addSensor(gyroscope);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		app.start();
		// Waits up to 5 s for svThr to finish before postCreate and resume.
		main.svThr.join(5000);
		app.postCreate(null).resume().visible();
		idle();
	}

	@After
	public void stopTraffic() throws Exception {
		main.repeat_clock.cancel();
		if (main.wsThr != null)
			main.wsThr.bye();
		if (pc != null) {
			pc.close();
			// The test waits for serverClose only if the receiver still runs and the PC printed a
			// line ending in connected.
			if (main.receiver.isAlive() && pc.printed.stream().anyMatch(l -> l.endsWith("connected"))) {
				await(() -> main.cv.serverClose);
				gravity(0, 0, 9.8f); // shows the notice, so the receiver ends
			}
		}
	}

	/** Starts the stand-in, types the address and presses the connect button. */
	void connect(String typed) throws Exception {
		pc = new PcStandIn(8591);
		pc.start();
		((EditText) main.findViewById(R.id.editText1)).setText(typed);
		main.findViewById(R.id.set).performClick();
		idle();
	}

	/** Connects, then presses and releases the learn button. */
	void connectAndLearn() throws Exception {
		connect("127.0.0.1");
		View learn = main.findViewById(R.id.learn);
		touch(learn, MotionEvent.ACTION_DOWN, 1, 1);
		touch(learn, MotionEvent.ACTION_UP, 1, 1);
		line("20");
	}

	/** Waits for the next line from this phone that starts with the given words. */
	String line(String words) {
		// seen persists across calls, so each printed line is examined once and non-matching lines
		// are skipped for good. found is an array so the lambda can write to it.
		String start = main.transfer.ID + " " + words;
		String[] found = new String[1];
		await(() -> {
			while (seen < pc.printed.size())
				if ((found[0] = pc.printed.get(seen++)).startsWith(start))
					return true;
			return false;
		});
		return found[0];
	}

	static void await(BooleanSupplier done) {
		// 2000 rounds of a 5 ms sleep make the 10 s of the failure message, not counting the time
		// idle takes. The looper runs before each check, so posted UI work can set the awaited
		// state.
		for (int i = 0; i < 2000; i++) {
			idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("waited 10 s");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShadowSensorManager sensors() {
		return shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
	}

	void gravity(float x, float y, float z) {
		send(gravity, x, y, z);
	}

	void gyro(float x, float y, float z) {
		send(gyroscope, x, y, z);
	}

	void send(Sensor sensor, float x, float y, float z) {
		// Each event is 20 ms (20,000,000 ns) later than the one before, so timestamps always
		// rise.
		time += 20000000;
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { x, y, z }).setTimestamp(time).build(), sensor);
		idle();
	}

	/** The drawable resource that an image button shows. */
	static int image(View button) {
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	/** Clicks the shown button with this word on it. */
	void click(String word) {
		View button = find(main.getWindow().getDecorView(), word);
		assertNotNull(word, button);
		button.performClick();
		idle();
	}

	static View find(View v, String word) {
		// Searches depth-first and matches only shown TextViews, buttons included, by exact text;
		// the first match in child order wins.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(word))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), word);
			if (found != null)
				return found;
		}
		return null;
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0. The event is dispatched directly, so the
		// looper runs afterwards for follow-up work.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}
}
