/*
 * Game surface that is also its own GL renderer. setRenderer starts the GL thread, which calls
 * onSurfaceCreated to set up sound and then onDrawFrame on every frame to advance the native
 * engine and carry out sound requests. The static fields share the views, handler, platform and
 * resource path with the rest of the game. s_isGamePause is volatile, so a write on one thread is
 * seen by the others.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.widget.EditText;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import platform.Platform;

/**
 * 游戏的View：引擎在GL线程上逐帧运行，本类也是它的Renderer
 */
public class MainView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public static EditText s_textView; // 文本输入框
	public static MainView s_videoView; // 播放movie的View
	public static MainView s_gameView; // 游戏的View
	public static Handler s_handler; // UI线程的Handler
	public static Platform s_platform;
	public static volatile boolean s_isGamePause = false;
	public static String s_resPath; // 游戏资源目录，以"/"结尾
	public static Context s_context;

	public MainView(Context context) {
		super(context);
		s_context = context;
		// With package a.b the path is the external storage root followed by /a.b/.
		s_resPath = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/";
		setRenderer(this);
	}

	// 退出游戏：结束Activity，由onDestroy停止声音并释放引擎
	public static void exitGame(Object param) {
		((Activity) s_context).finish();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// 第一次初始化后加载全部音效
		boolean first = Sound.s_soundPool == null;
		Sound.init(16);
		if (first) {
			Sound.loadAllSound(s_resPath);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Sound requests already written are carried out in the same frame, after the engine
		// update.
		GameUpdate();
		Sound.updateSound(s_resPath);
	}

	// 引擎（libmain）
	public static native void NativeSetContentText(String text);
	public static native void GameUpdate();
	public static native void GameRelease();
	public static native void SetUpSoundArray(int[] soundState, int[] soundLoop);
	public static native void NativeSendMessage(int cmdId, byte[] data);
}
