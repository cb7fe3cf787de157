/*
 * Robolectric tests for the game activity Main: startup views and flags, text and sound reaching
 * the engine, back-key exit, pause and resume, and platform messages that open SDK windows. setUp
 * mounts external storage, because resources live under MainView.s_resPath. It also gives every
 * media source a 1000 ms duration with no preparation delay.
 */
package com.welvavan.haowan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.drabelio.ddlesdk.DDleSDK;
import com.drabelio.ddlesdk.webview.WebViewCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import common.MainView;
import common.PlatformMessage;
import common.Sound;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private ActivityController<Main> game;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		game = Game.start();
	}

	@Test
	public void start() {
		Main main = game.get();
		int flags = main.getWindow().getAttributes().flags;
		// Each flag is masked out on its own, so other window flags do not affect the check.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The flipper's order is the text entry, then the hidden video view, then the game view.
		assertSame(MainView.s_textView, Main.s_pViewFliper.getChildAt(0));
		assertSame(MainView.s_videoView, Main.s_pViewFliper.getChildAt(1));
		assertEquals(View.INVISIBLE, MainView.s_videoView.getVisibility());
		assertSame(MainView.s_gameView, Main.s_pViewFliper.getChildAt(2));
		// Platform.init: the SDK's login window opens
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewCallback.class.getName(), login.getComponent().getClassName());
		assertEquals("login", login.getStringExtra(WebViewCallback.ACTION));
	}

	@Test
	public void textEntryReachesTheEngine() throws Exception {
		MainView.s_textView.setText("你好, world");
		assertTrue(Game.engineLog().contains("NativeSetContentText 你好, world\n"));
	}

	@Test
	public void backKeyAsksBeforeExit() throws Exception {
		// A true return means the back key is consumed. A confirm dialog appears instead of the
		// game exiting.
		assertTrue(game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认提醒", shadowOf(dialog).getTitle().toString());
		// The negative button must leave the game running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.get().isFinishing());

		startMusic();
		game.get().exitGame();
		// Accepting the same dialog through exitGame must finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.get().isFinishing());
		game.pause().stop().destroy();
		// Destroy must stop the music player and release the engine.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(Sound.s_mediaPlayer).getState());
		assertTrue(Game.engineLog().contains("GameRelease"));
		Thread.sleep(1500); // the loop that onStop started ends at destroy
		MainView.GameRelease();
		// The log must end with this release reporting updates=0, so the wait produced no engine
		// updates.
		assertTrue(Game.engineLog().endsWith("GameRelease updates=0\n"));
	}

	@Test
	public void pauseKeepsTheEngineUpdatingUntilResume() throws Exception {
		startMusic();
		// Pause and stop must silence the music. The sleep lets the stopped game run for 1.5 s.
		game.pause().stop();
		assertFalse(Sound.s_mediaPlayer.isPlaying());
		Thread.sleep(1500);
		game.restart();
		assertFalse(MainView.s_isGamePause);
		// Returns only after the GL thread has run the queued work, by which point the music must
		// be playing again.
		awaitGlThread();
		assertTrue(Sound.s_mediaPlayer.isPlaying());
		game.destroy();
		String log = Game.engineLog();
		// Parses the count after the last "updates=". For a log ending "GameRelease
		// updates=137\n", the 8 characters of "updates=" are skipped and trimming gives 137. A
		// count above 100 shows the engine kept updating.
		long updates = Long.parseLong(log.substring(log.lastIndexOf("updates=") + 8).trim());
		assertTrue(updates > 100);
	}

	@Test
	public void soundRequestsAreCarriedOutOnTheNextFrame() throws Exception {
		File effect = resource("12.wav");
		MainView.s_gameView.onSurfaceCreated(null, null);
		assertTrue(Game.engineLog().contains("SetUpSoundArray 255 255\n"));
		// Loading can finish after onSurfaceCreated returns, so the test polls up to 100 times at
		// 20 ms.
		for (int i = 0; i < 100 && !Sound.s_soundPoolMap.containsKey(12); ++i) {
			Thread.sleep(20);
		}
		assertTrue(Sound.s_soundPoolMap.containsKey(12)); // loaded before it is asked for
		// State 1 plays sid 12, the .wav file, through the sound pool.
		request(12, 1, 0);
		assertTrue(shadowOf(Sound.s_soundPool).wasPathPlayed(effect.getPath()));

		resource("3.mp3");
		// Loop -1 plays the .mp3 on the media player and loops it. State 2 then stops it.
		request(3, 1, -1);
		assertTrue(Sound.s_mediaPlayer.isPlaying());
		assertTrue(Sound.s_mediaPlayer.isLooping());
		request(3, 2, 0);
		assertFalse(Sound.s_mediaPlayer.isPlaying());
		// Stopping an effect that never played must not throw.
		request(13, 2, 0); // an effect that never played

		resource("250.mp4");
		// After idle, the .mp4 makes the video view visible and plays once, without looping, on
		// the media player.
		request(250, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, MainView.s_videoView.getVisibility());
		assertTrue(Sound.s_mediaPlayer.isPlaying());
		assertFalse(Sound.s_mediaPlayer.isLooping());
		// Music requested after the movie must loop on the player again.
		request(3, 1, -1); // the music again, after the movie
		assertTrue(Sound.s_mediaPlayer.isLooping());
	}

	@Test
	public void orderAndCentreMessagesOpenTheSdk() throws Exception {
		// Consumes the login intent, so the next intent read is the order window.
		shadowOf(game.get()).getNextStartedActivity(); // login
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("o-1");
		out.writeUTF("gem");
		out.writeInt(600);
		out.writeInt(2);
		// The fields must follow the order decode reads them: two strings, two ints, then six
		// strings.
		for (String field : new String[] { "sign", "svc", "http://notify", "user", "role-1", "hero" }) {
			out.writeUTF(field);
		}
		// Command -2 must open the order window with these fields as JSON. idle runs anything
		// decode posted.
		MainView.s_platform.decode(new PlatformMessage(bytes.toByteArray()), (short) -2);
		shadowOf(Looper.getMainLooper()).idle();
		Intent order = shadowOf(game.get()).getNextStartedActivity();
		assertEquals("order", order.getStringExtra(WebViewCallback.ACTION));
		JSONObject json = new JSONObject(order.getStringExtra(WebViewCallback.PARAM));
		assertEquals("o-1", json.getString("exorderno"));
		assertEquals(600, json.getInt("amount"));
		assertEquals("http://notify", json.getString("notifyurl"));
		assertEquals("role-1", json.getString("roleid"));
		assertTrue(json.getString("time").matches("\\d{14}"));

		// Command -5 opens the center window without needing idle. Command 7 opens nothing, even
		// after idle.
		MainView.s_platform.decode(new PlatformMessage(new byte[0]), (short) -5);
		assertEquals("center", shadowOf(game.get()).getNextStartedActivity().getStringExtra(WebViewCallback.ACTION));
		MainView.s_platform.decode(new PlatformMessage(new byte[0]), (short) 7);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(game.get()).getNextStartedActivity());
	}

	@Test
	public void loginResultLackingAFieldSendsNothing() throws Exception {
		// A login result without gameuserid, and a result for an action with no callback, must
		// both send nothing to the engine.
		DDleSDK.onTokenResult("login", "{\"token\":\"t\",\"appid\":\"a\"}");
		DDleSDK.onTokenResult("unknown", "{\"token\":\"t\",\"appid\":\"a\",\"gameuserid\":\"u\"}");
		assertFalse(Game.engineLog().contains("NativeSendMessage"));
	}

	private static File resource(String name) throws Exception {
		// mkdirs creates the "13/" folder on first use. createNewFile leaves an existing file
		// untouched and returns an empty file otherwise.
		File file = new File(MainView.s_resPath + "13/" + name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	/** The engine writes a request, then the GL thread draws a frame. */
	private static void request(int sid, int state, int loop) {
		// Drawing on the test thread runs onDrawFrame synchronously, so checks right after it see
		// the effect.
		Sound.s_soundState[sid] = state;
		Sound.s_soundLoop[sid] = loop;
		MainView.s_gameView.onDrawFrame(null);
	}

	private static void startMusic() throws Exception {
		MainView.s_gameView.onSurfaceCreated(null, null);
		resource("3.mp3");
		// Starts the looping .mp3, the same request the sound test makes.
		request(3, 1, -1);
		assertTrue(Sound.s_mediaPlayer.isPlaying());
	}

	private static void awaitGlThread() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// queueEvent runs the countdown on the GL thread after the events queued before it. A
		// return within 5 s means the GL thread has caught up.
		MainView.s_gameView.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}
}
