/*
 * Test helper that launches Main through Robolectric after deleting the engine log file and
 * clearing the static game and sound state, so each test starts as if the game had never run.
 * engineLog reads the file back.
 */
package com.welvavan.haowan;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import common.MainView;
import common.Sound;

/** Starts Main as the launcher does, on a fresh engine log and fresh game state. */
public final class Game {
	/**
	 * ENGINE_LOG must be set in the environment; otherwise new File(null) throws
	 * NullPointerException when the class loads.
	 */
	private static final File LOG = new File(System.getenv("ENGINE_LOG"));

	public static ActivityController<Main> start() {
		LOG.delete();
		MainView.s_gameView = null;
		MainView.s_isGamePause = false;
		// A null s_soundPool makes MainView load all sounds again on the next surface creation.
		Sound.s_soundPool = null;
		Sound.s_mediaPlayer = null;
		Sound.s_musicPoolMap = null;
		Sound.s_lastMusicIndex = -1;
		return Robolectric.buildActivity(Main.class).setup();
	}

	/** What reached the engine since start(). */
	public static String engineLog() throws IOException {
		// Returns an empty string when nothing has been written yet.
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), UTF_8) : "";
	}
}
