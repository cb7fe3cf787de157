/*
 * Entry activity of a game whose logic runs in native code loaded from libmain. onCreate builds a
 * full-screen, keep-screen-on layout whose FrameLayout stacks an EditText (its text is forwarded
 * to native code), a hidden MainView for video and, on first resume, the game MainView. It also
 * publishes these views, a UI Handler and a Platform through MainView's static fields. The
 * lifecycle methods drive MainView.s_isGamePause and sound: onStop starts a thread that keeps
 * calling GameUpdate while paused, and onRestart, onResume and onDestroy clear the flag so that
 * thread ends. The back key asks for confirmation before MainView.exitGame.
 */
package com.welvavan.haowan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import common.MainView;
import common.Sound;

import platform.Platform;

/**
 * 用于加载库和不同的View
 */
public class Main extends Activity
{
    /**
     * This is the shared static container; setView reorders its children so that the last child is
     * drawn on top.
     */
    public static FrameLayout s_pViewFliper;

    static
    {
        try
        {
            // Runs once when the class is initialized, before onCreate makes any native MainView
            // call.
            System.loadLibrary("main");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 不关闭屏幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout pLayout = new LinearLayout(this);
        // setContentView has to come after requestWindowFeature, because window features cannot be
        // requested once content is set.
        setContentView(pLayout);

        s_pViewFliper = new FrameLayout(this);

        // The EditText is the bottom child. Each edit sends the full current text to native code,
        // not just the change.
        MainView.s_textView = new EditText(this);
        MainView.s_textView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
            {
                MainView.NativeSetContentText(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {

            }

            @Override
            public void afterTextChanged(Editable arg0)
            {

            }
        });
        s_pViewFliper.addView(MainView.s_textView);

        MainView.s_videoView = new MainView(this);
        // The video view starts invisible and sits above the EditText.
        MainView.s_videoView.setVisibility(View.INVISIBLE);
        s_pViewFliper.addView(MainView.s_videoView);

        pLayout.addView(s_pViewFliper);

        // The Handler is created on the UI thread, so work posted to it runs on the main looper.
        MainView.s_handler = new Handler();

        MainView.s_platform = new Platform();
        MainView.s_platform.init(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // 结束onStop开始的更新线程
        MainView.s_isGamePause = false;
        Sound.stopSound();
        MainView.GameRelease();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        MainView.s_isGamePause = false;
        Sound.resumeSound();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // startApp adds the game view only on the first resume; later resumes just unpause and
        // resume sound.
        startApp();

        MainView.s_isGamePause = false;
        Sound.resumeSound();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The guard keeps a second update thread from starting if onStop runs again while the game
        // is already paused.
        if (MainView.s_isGamePause == false)
        {
            Sound.pauseSound();

            MainView.s_isGamePause = true;

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The loop waits one second first. If onRestart clears the flag within
                        // that second, GameUpdate is never called.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    while (MainView.s_isGamePause)
                        MainView.GameUpdate();
                }
            }).start();
        }
    }

    public void startApp()
    {
        // The view is created only while the static s_gameView is null, and setView adds it last
        // so it is drawn above the other views.
        if (MainView.s_gameView == null)
        {
            MainView.s_gameView = new MainView(this);
            setView(MainView.s_gameView);
        }
    }

    public void setView(View v)
    {
        // 已添加的View移到最前，否则新添加
        int childCount = s_pViewFliper.getChildCount();
        // A view already in the container is moved to the front; otherwise it is added at the end,
        // which is also the front. For example, with [text, video, game], setView(video) gives
        // [text, game, video].
        for (int i = 0; i < childCount; ++i)
        {
            if (v == s_pViewFliper.getChildAt(i))
            {
                s_pViewFliper.bringChildToFront(v);
                return;
            }
        }

        s_pViewFliper.addView(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Returning true consumes the back key, so the activity does not finish by default;
            // only the dialog decides.
            exitGame();

            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    public void exitGame()
    {
        new AlertDialog.Builder(this).setTitle("确认提醒")
                .setMessage("要退出游戏吗？")
                .setPositiveButton("是", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        // "Yes" hands exit to MainView.exitGame(null), while "No" only closes the
                        // dialog.
                        MainView.exitGame(null);
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                })
                .create()
                .show();
    }
}
