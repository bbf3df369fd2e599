/*
 * Tests pictures and sound passing between phone and PC. Screenshots and thumbnails are saved
 * under PitA and shown in turn on the img buttons; projects are loaded, saved and shown; a voice
 * recording is written as WAV, played and sent. Some tests go through the UI with a PcStandIn,
 * others drive Sending or cv directly. shown waits for a picture flag, then applies it with a
 * gravity event.
 */
package pita.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pita.phone.net.Sending;

import stubs.PcStandIn;

public class PicturesTest extends AppTest {
	File pitA = new File(Environment.getExternalStorageDirectory(), "PitA");

	/** The picture shown on the button once the phone has taken one from the PC. */
	Bitmap shown(int button) {
		await(() -> main.cv.imagbtnWait || main.cv.probtnWait);
		gravity(0, 0, 9.8f);
		return ((BitmapDrawable) ((ImageButton) main.findViewById(button)).getDrawable()).getBitmap();
	}

	@Test
	public void screenshotsAndThumbnailsLandAndShowInTurn() throws Exception {
		connectAndLearn();
		touch(main.Color1, MotionEvent.ACTION_DOWN, 1, 1);
		touch(main.Color1, MotionEvent.ACTION_UP, 1, 1);
		line("2 " + main.val_color);
		touch(main.draw_button, MotionEvent.ACTION_DOWN, 100, 100);
		touch(main.draw_button, MotionEvent.ACTION_MOVE, 100, 300);
		line("0 0 -40 1");
		touch(main.draw_button, MotionEvent.ACTION_UP, 100, 300);
		click("get pictures");
		line("12 127.0.0.1");
		// The thumbnail button shows a picture 80 pixels wide. The saved screenshot, read only
		// after the PC has printed two sent lines, is 320 by 240.
		assertEquals(80, shown(R.id.img0).getWidth());
		File screen = new File(pitA, "screenShoot0.png");
		await(() -> pc.printed.stream().filter(l -> l.startsWith("sent")).count() == 2);
		BufferedImage picture = ImageIO.read(screen);
		assertEquals(320, picture.getWidth());
		int[] pixels = picture.getRGB(0, 0, 320, 240, null, 0, 320);
		// Alpha is masked off, so a pixel matching the stroke's RGB shows the stroke was drawn
		// into the screenshot.
		assertTrue(IntStream.of(pixels).anyMatch(p -> (p & 0xFFFFFF) == (main.val_color & 0xFFFFFF))); // the stroke
		assertTrue(new File(pitA, "small0.png").exists());
		// A second request fills the next slot: img1, screenShoot1 and small1.
		click("get pictures");
		assertEquals(80, shown(R.id.img1).getWidth());
		assertTrue(new File(pitA, "screenShoot1.png").exists() && new File(pitA, "small1.png").exists());
	}

	@Test
	public void projectsAreLoadedSavedAndShown() throws Exception {
		connectAndLearn();
		// Each mpN button requests project N, and the loaded picture is saved as myProject_N.png
		// at width 320.
		main.findViewById(R.id.mp2).performClick();
		line("18 127.0.0.1 2");
		assertEquals(320, shown(R.id.mp2).getWidth());
		assertTrue(new File(pitA, "myProject_2.png").exists());
		ShadowDialog.getLatestDialog().findViewById(R.id.myp_load_img_1).performClick();
		line("17 2");
		main.findViewById(R.id.mp3).performClick();
		line("18 127.0.0.1 3");
		shown(R.id.mp3);
		ShadowDialog.getLatestDialog().findViewById(R.id.myp_save_img_2).performClick();
		line("11 127.0.0.1 3");
		shown(R.id.mp3);
		click("save project");
		line("11 127.0.0.1 3");
		shown(R.id.mp3);
		// A command 15 from the PC makes the phone request project 5.
		pc.command("15");
		line("18 127.0.0.1 5");
		assertEquals(320, shown(R.id.mp5).getWidth());
	}

	@Test
	public void voiceIsRecordedPlayedAndSent() throws Exception {
		byte[] samples = new byte[3200];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (byte) i;
		int[] at = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				int n = Math.min(size, samples.length - at[0]);
				System.arraycopy(samples, at[0], buffer, offset, n);
				at[0] += n;
				return n;
			}
		});
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		connectAndLearn();
		click("record");
		Dialog recorder = ShadowDialog.getLatestDialog();
		ImageButton record = (ImageButton) recorder.findViewById(R.id.record);
		record.performClick();
		assertEquals(R.drawable.recording, image(record));
		// The second click waits until every sample has been read, so the whole array reaches the
		// file.
		await(() -> at[0] == samples.length);
		record.performClick();
		assertEquals(R.drawable.recordin, image(record));
		line("5 127.0.0.1 0 1");

		File wav = new File(Environment.getExternalStorageDirectory(), "Download/WavRecord.wav");
		byte[] file = Files.readAllBytes(wav.toPath());
		ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(file, 0, 4));
		// The RIFF size counts everything after its own 8 bytes, and the byte rate must equal the
		// sample rate times the bytes a frame.
		assertEquals(file.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(file, 8, 8));
		assertEquals(1, header.getShort(20)); // PCM
		assertEquals(header.getInt(24) * header.getShort(32), header.getInt(28));
		assertEquals("data", new String(file, 36, 4));
		assertEquals(samples.length, header.getInt(40));
		assertArrayEquals(samples, java.util.Arrays.copyOfRange(file, 44, file.length));

		// Registers media info for the file so the shadow player can load it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		View play = recorder.findViewById(R.id.play);
		touch(play, MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(players.get(0).isPlaying());
		touch(play, MotionEvent.ACTION_UP, 1, 1);
		// Releasing the play button releases the player, so it ends in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		ImageButton send = (ImageButton) recorder.findViewById(R.id.send);
		send.performClick();
		assertEquals(R.drawable.sendsoundy, image(send));
		line("5 127.0.0.1 1 1");
		await(() -> pc.lastVoice != null);
		// The PC must receive the file byte for byte as it was written.
		assertArrayEquals(file, Files.readAllBytes(pc.lastVoice));

		recorder.dismiss();
		click("voice");
		line("5 127.0.0.1 1 0");
		click("play");
		// Playing again creates a second player.
		assertTrue(players.get(1).isPlaying());
	}

	@Test
	public void screenshotsSkipTakenNamesAndThumbnailsWrapAfterSeven() throws Exception {
		pitA.mkdirs();
		new File(pitA, "screenShoot0.png").createNewFile();
		// screenShoot0 exists, though empty, so the mode-0 transfer takes the next free name.
		take(0);
		assertTrue(new File(pitA, "screenShoot1.png").length() > 0);
		for (int i = 0; i < 8; i++) {
			take(1);
			// Eight mode-1 transfers fill thumbnail slots 0 to 6 and then wrap, so the eighth
			// lands on slot 0 again.
			assertEquals(i % 7, main.cv.tar);
			assertEquals(new File(pitA, "small" + i % 7 + ".png").getPath(), main.cv.file);
		}
	}

	/** The PC's side of one picture transfer on a new Sending. */
	void take(int mode) throws Exception {
		// The PC side connects to port 8400, writes three bytes and closes; join waits up to 5 s
		// for Sending to finish.
		Sending sending = new Sending(main.transfer, mode, 8400);
		try (Socket pc = PcStandIn.connect("127.0.0.1", 8400)) {
			pc.getOutputStream().write(new byte[] { 1, 2, 3 });
		}
		sending.join(5000);
	}

	@Test
	public void projectWithAnEmptyFileNameIsNotShownAndHoldsNoLaterUpdate() {
		main.cv.file = "";
		main.cv.tar = 2;
		main.cv.probtnWait = true;
		main.cv.changeImg();
		// With an empty file name the mp2 button keeps its default project image. The second call
		// checks that changeImg clears serverClose.
		assertEquals(R.drawable.project, image(main.findViewById(R.id.mp2)));
		main.cv.serverClose = true;
		main.cv.changeImg();
		assertFalse(main.cv.serverClose);
	}
}
