/*
 * Plays background music, short sound effects and full-screen movies for the game, each picked by
 * a small integer id. Effects go through one shared SoundPool, with maps from id to loaded sample
 * and from id to live stream. Music and movies share one MediaPlayer and one map from id to file
 * path. Files are read from s_resPath + "13/" when external storage is mounted, and otherwise from
 * the "13" asset folder, named by id as .wav, .mp3 or .mp4. init must run before any other call;
 * after that, updateSound turns the requests held in the state and loop arrays into play or pause
 * calls and then clears them.
 */
package common;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class Sound {

	/**
	 * Music and movies share this map; as updateSound routes them, music uses ids 0 to 9 and
	 * movies 250 to 254, so the two never use the same key.
	 */
	public static HashMap<Integer, String> s_musicPoolMap; // 音乐播放池
	public static HashMap<Integer, Integer> s_soundPoolMap; // 音效播放池
	/**
	 * Keeps only the latest stream id for each effect id, since playSound overwrites it; stop,
	 * pause and resume act on these streams.
	 */
	public static HashMap<Integer, Integer> s_soundStreamMap; // 音效流ID
	
	public static MediaPlayer s_mediaPlayer; // 音乐播放器
	/**
	 * -1 means the player holds no music, so the next playMusic call must reset and prepare it.
	 */
	public static int s_lastMusicIndex = -1; // 音乐的索引
	public static SoundPool s_soundPool;
	
	/**
	 * Both arrays below are sized from this value when the class loads, giving indices 0 to 254;
	 * changing it later does not resize them.
	 */
	public static int s_maxSoundID = 255; // 最大声音ID数
	public static int[] s_soundState = new int[s_maxSoundID]; // 音乐状态列表
	/**
	 * -1 asks for endless looping; for effects the value goes straight to SoundPool.play as its
	 * loop count.
	 */
	public static int[] s_soundLoop = new int[s_maxSoundID]; // 循环次数列表
	
	final static int s_SOUND_STATE_PLAY	= 1;	// 播放
	final static int s_SOUND_STATE_PAUSE	= 2; // 暂停
	
	/**
	 * Set only when pauseSound paused a player that was playing, so resumeSound never restarts a
	 * player that was stopped or idle.
	 */
	public static boolean s_isSoundPause = false;
	
	// 初始化
	public static void init(int maxStreams) {
		// Guarded so that repeated init calls keep the samples and maps already loaded.
		if (s_soundPool == null) {
			s_soundPool = new SoundPool (maxStreams, AudioManager.STREAM_MUSIC, 100);
			s_soundPoolMap = new HashMap<Integer, Integer>();
			s_soundStreamMap = new HashMap<Integer, Integer>();
		}
		
		if (s_mediaPlayer == null) {
			
			s_mediaPlayer = new MediaPlayer();
			// Fires when any track or movie ends; it hides the video surface and detaches the
			// player from it.
			s_mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer player) {
					MainView.s_videoView.setVisibility(View.INVISIBLE);
					s_mediaPlayer.setDisplay(null);  
				}
			});
			
			s_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			if (s_musicPoolMap == null) {
				s_musicPoolMap = new HashMap<Integer, String>();
			}
		}
		
		// Clears pending requests so the first updateSound has nothing to do; these same array
		// objects are then handed to MainView.
		for (int i = 0; i < s_maxSoundID; ++ i) {
			s_soundState[i] = 0;
			s_soundLoop[i] = 0;
		}

		MainView.SetUpSoundArray(s_soundState, s_soundLoop);
	}
	
	public static void loadAllSound(final String basepath) {
		
		// Loading runs on a new thread so the caller is not blocked; playSound loads an id that is
		// not yet mapped by itself rather than waiting for this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path;
				String filename;
				String mapName;

				int sid;
				String[] list;
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					path = MainView.s_resPath + "13";
					list = new File(path).list();
					if (list != null) {
						for(int i = 0; i < list.length; ++ i) {
							filename = path + "/" + list[i];
							if (filename.indexOf(".wav") != -1) {
								sid = s_soundPool.load(filename, 0);
								// Strips the folder and extension to get the id: ".../13/42.wav"
								// becomes "42" and key 42, so file names must be decimal integers.
								mapName = filename.substring(filename.lastIndexOf("/") + 1, filename.length() - ".wav".length());
								s_soundPoolMap.put(Integer.valueOf(mapName), Integer.valueOf(sid));
							}
						}
					}
				}
				else {
					try {
						list = MainView.s_context.getAssets().list("13");
						for(int i = 0; i < list.length; ++ i) {
							filename = "13/" + list[i];
							if (filename.indexOf(".wav") != -1) {
								AssetFileDescriptor assetFileDescriptor = MainView.s_context.getAssets().openFd(filename);
								sid = s_soundPool.load(assetFileDescriptor, 0);
								assetFileDescriptor.close();
								mapName = filename.substring(filename.lastIndexOf("/") + 1, filename.length() - ".wav".length());
								s_soundPoolMap.put(Integer.valueOf(mapName), Integer.valueOf(sid));
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	// 加载音效
	public static void loadSound(int sid) {
		String path;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = MainView.s_resPath + "13/" + sid + ".wav";
			int mapsid = s_soundPool.load(path, 0);
			s_soundPoolMap.put(sid, mapsid);
		}
		else {
			AssetFileDescriptor assetFileDescriptor;
			try {
				path = "13/" + sid + ".wav";
				assetFileDescriptor = MainView.s_context.getAssets().openFd(path);
				int mapsid = s_soundPool.load(assetFileDescriptor, 0);
				assetFileDescriptor.close();
				s_soundPoolMap.put(sid, mapsid);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 播放音效
	public static void playSound(int sid, int loop) {
		
		// Loads the sample on first use; if the asset cannot be opened, no id is stored and the
		// second check skips playback.
		if (s_soundPoolMap.get(sid) == null) {
			loadSound(sid);
		}
		
		if (s_soundPoolMap.get(sid) != null) {
			
			// Volume, priority 1 and rate 1 are fixed; with SoundPool's loop meaning, 0 plays once
			// and -1 repeats until stopped.
			int streamID = s_soundPool.play(s_soundPoolMap.get(sid), 100, 100, 1, loop, 1);
			s_soundStreamMap.put(sid, streamID);
		}
	}
	
	// 加载音乐
	public static void loadMusic(int sid) {
		// Only records the path; nothing is opened until playMusic.
		String path;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = MainView.s_resPath + "13/" + sid + ".mp3";
			s_musicPoolMap.put(sid, path);
		}
		else {
			path = "13/" + sid + ".mp3";
			s_musicPoolMap.put(sid, path);
		}
	}
	
	// 播放音乐
	public static void playMusic(int sid, boolean isLoop) {
		// 如果是相同的音乐，则直接播放。
		if (s_lastMusicIndex == sid) {
			
			// For the current id the player is only resumed, without reloading, and isLoop is not
			// applied again.
			if (!s_mediaPlayer.isPlaying()) {
				s_mediaPlayer.start();
			}
			return;
		}
		
		// 加载这首音乐
		if (s_musicPoolMap.get(sid) == null) {
			loadMusic(sid);
		}
		
		// loadMusic always stores a path, so this branch runs whenever sid differs from the
		// current music.
		if (s_musicPoolMap.get(sid) != null) {
			
			try {
				s_lastMusicIndex = sid;
				// reset puts the player back in its idle state, which setDataSource needs whatever
				// the player was doing before.
				s_mediaPlayer.reset();
				String path = s_musicPoolMap.get(sid);
				
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File file = new File(path);
					s_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					FileInputStream stream = new FileInputStream(file);
					s_mediaPlayer.setDataSource(stream.getFD());
					stream.close();
					// prepare is synchronous and blocks the caller until the file is ready to
					// start.
					s_mediaPlayer.prepare();
					s_mediaPlayer.setLooping(isLoop);
					s_mediaPlayer.start();
				}
				else {
					s_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					AssetFileDescriptor afd = MainView.s_context.getAssets().openFd(path);
					// Assets sit inside the package file, so the player gets the shared descriptor
					// plus this entry's offset and length.
					s_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					s_mediaPlayer.prepare();
					s_mediaPlayer.setLooping(isLoop);
					s_mediaPlayer.start();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 加载movie
	public static void loadMovie(int sid) {
		String path;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = MainView.s_resPath + "13/" + sid + ".mp4";
			s_musicPoolMap.put(sid, path);
		}
		else {
			path = "13/" + sid + ".mp4";
			s_musicPoolMap.put(sid, path);
		}
	}
	
	// 播放video
	public static void playMovie(int sid, boolean isLoop) {

		// Movies share the music path map; the ids updateSound sends here (250 to 254) stay apart
		// from music ids 0 to 9.
		if (s_musicPoolMap.get(sid) == null) {
			loadMovie(sid);
		}
		
		if (s_musicPoolMap.get(sid) != null) {
			
			try {
				// 播放器不再放着音乐，下次同一音乐要重新加载
				s_lastMusicIndex = -1;
				s_mediaPlayer.reset();
				String path = s_musicPoolMap.get(sid);
				// Video frames are drawn on the video view's surface; the completion listener
				// detaches the player from it again.
				s_mediaPlayer.setDisplay(MainView.s_videoView.getHolder());
				
				// The visibility change is posted so that it runs on the handler's thread instead
				// of the calling thread.
				MainView.s_handler.post(new Runnable() {
					@Override
					public void run() {
						MainView.s_videoView.setVisibility(View.VISIBLE);
					}
				});
				
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File file = new File(path);
					s_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					FileInputStream stream = new FileInputStream(file);
					s_mediaPlayer.setDataSource(stream.getFD());
					stream.close();
					s_mediaPlayer.prepare();
					s_mediaPlayer.setLooping(isLoop);
					s_mediaPlayer.start();
				}
				else {
					s_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					AssetFileDescriptor afd = MainView.s_context.getAssets().openFd(path);
					s_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					s_mediaPlayer.prepare();
					s_mediaPlayer.setLooping(isLoop);
					s_mediaPlayer.start();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 更新音乐
	public static void updateSound(String SoundDir) {
		
		// Each slot is a one-shot request: state 1 plays, state 2 pauses, any other value is
		// ignored, and the slot is cleared afterwards in every case.
		for(int i = 0; i < s_maxSoundID; ++i) {
			
			switch(s_soundState[i]) {
			case s_SOUND_STATE_PLAY:
				// Ids 0 to 9 are music, 10 to 249 effects and 250 to 254 movies. For example,
				// state[3]=1 with loop[3]=-1 calls playMusic(3, true), and state[40]=1 with
				// loop[40]=2 calls playSound(40, 2).
				if (i < 10)
					playMusic(i, s_soundLoop[i] == -1);
				else if (i < 250) {
					// While the game is paused, effect requests are dropped, not kept, because the
					// slot is still cleared below.
					if (!MainView.s_isGamePause)
						playSound(i, s_soundLoop[i]);
				}
				else
					playMovie(i, s_soundLoop[i] == -1);
				break;
			case s_SOUND_STATE_PAUSE:
				if (i < 10) {
					// Music and movies share one player, so a pause for either pauses whatever it
					// is playing.
					s_mediaPlayer.pause();
				} else if (i < 250) {
					if (s_soundStreamMap.containsKey(i))
						s_soundPool.stop(s_soundStreamMap.get(i));
					// Once removed, the stream is no longer reached by pauseSound, resumeSound or
					// stopSound.
					s_soundStreamMap.remove(i);
				} else {
					s_mediaPlayer.pause();
				}
				break;
			default:
				break;
			}
			
			s_soundState[i] = 0;
			s_soundLoop[i] = 0;
		}
	}
	
	// 停止
	public static void stopSound() {
		if (s_soundPool != null) {
			for (int s : s_soundStreamMap.keySet()) {
				s_soundPool.stop(s_soundStreamMap.get(s));
			}
			s_soundStreamMap.clear();
		}
		if (s_mediaPlayer != null) {
			// 下次播放时重新加载音乐
			s_mediaPlayer.stop();
			// A stopped player needs a fresh prepare, so forgetting the index makes playMusic
			// reload even the same id.
			s_lastMusicIndex = -1;
			// Clearing the flag keeps resumeSound from calling start on a stopped player.
			s_isSoundPause = false;
		}
	}
	
	// 暂停
	public static void pauseSound() {
		if (s_soundPool != null) {
			// The streams stay in the map so resumeSound can find them.
			for (int s : s_soundStreamMap.keySet()) {
				s_soundPool.pause(s_soundStreamMap.get(s));
			}
		}
		if (s_mediaPlayer != null) {
			if (s_mediaPlayer.isPlaying()) {
				s_mediaPlayer.pause();
				s_isSoundPause = true;
			}
		}
	}
	
	// 继续
	public static void resumeSound() {
		// The work is queued on s_gameView and runs later, not on the calling thread.
		MainView.s_gameView.queueEvent (new Runnable()  {  
			@Override
			public void run() {
				if (s_soundPool != null) {
					for (int s : s_soundStreamMap.keySet()) {
						s_soundPool.resume(s_soundStreamMap.get(s));
					}
				}
				
				if (s_mediaPlayer != null) {
					if (s_isSoundPause) {
						s_mediaPlayer.start();
						s_isSoundPause = false;
					}
				}
			}
		});
	}
}
