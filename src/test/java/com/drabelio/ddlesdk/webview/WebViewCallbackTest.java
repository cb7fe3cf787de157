/*
 * Robolectric tests that drive the SDK window through the bridge object it registers as "ddlesdk",
 * the way page script would. setUp starts the game, whose startup opens the login window, and open
 * turns the last started intent into a live WebViewCallback. idle runs posted main-looper work
 * before checks, and onBridge makes calls from a second thread as WebView does.
 */
package com.drabelio.ddlesdk.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;

import com.drabelio.ddlesdk.DDleSDK;
import com.welvavan.haowan.Game;
import com.welvavan.haowan.Main;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import common.MainView;

@RunWith(RobolectricTestRunner.class)
public class WebViewCallbackTest {
	private Main main;
	/**
	 * window and page are replaced on every call to open.
	 */
	private WebViewCallback window;
	private WebViewJSInterface page;

	/** A plugin that the page calls by its class name. */
	public static class EchoPlugin {
		static JSONObject param;
		static Thread thread;
		/**
		 * A latch counts down only once, so a test that waits must replace it first.
		 */
		static CountDownLatch called = new CountDownLatch(1);

		public Object echo(JSONObject param) {
			EchoPlugin.param = param;
			thread = Thread.currentThread();
			called.countDown();
			return param;
		}
	}

	@Before
	public void setUp() {
		main = Game.start().get();
		open(main); // the login window
	}

	@Test
	public void loginRoundTripReachesTheEngine() throws Exception {
		assertEquals(DDleSDK.SERVER_URL + "login", shadowOf(window.webView).getLastLoadedUrl());
		page.sdkJSCallBack("login", "{\"token\":\"tk\",\"appid\":\"app\",\"gameuserid\":\"u7\"}");
		// Expected entry: command 1300 with a leading byte 01, then appid and gameuserid joined by
		// a comma as a 6-byte string, then the 2-byte token.
		assertTrue(Game.engineLog().contains("NativeSendMessage 1300 \\x01\\x00\\x06app,u7\\x00\\x02tk\n"));
	}

	@Test
	public void orderPageReadsTheOrder() throws Exception {
		MainView.s_platform.pay("o-9", "gem", 300, 1, "sign", "http://notify", "role", "r-1", "u-1");
		// open(main) picks up the window that pay started.
		open(main);
		assertEquals(DDleSDK.SERVER_URL + "order", shadowOf(window.webView).getLastLoadedUrl());
		// The order parameter comes back as JSON through getParam, keyed by the action name.
		assertEquals("o-9", new JSONObject(page.getParam("order")).getString("exorderno"));
	}

	@Test
	public void titleBar() throws Exception {
		// Called off the main thread as WebView would do it; idle then runs anything that was
		// posted.
		onBridge(() -> page.showTitle("false"));
		idle();
		assertEquals(View.GONE, window.titleView.getVisibility());
		onBridge(() -> page.showTitle("true"));
		idle();
		assertEquals(View.VISIBLE, window.titleView.getVisibility());
		page.setTitle("充值");
		page.setTitleColor("#ff112233", "#ff445566");
		idle();
		assertEquals("充值", window.titleView.getText().toString());
		StateListDrawable colors = (StateListDrawable) window.titleView.getBackground();
		// With no state set, getCurrent gives the first argument's color. Setting the pressed
		// state gives the second.
		assertEquals(0xff112233, ((ColorDrawable) colors.getCurrent()).getColor());
		colors.setState(new int[] { android.R.attr.state_pressed });
		assertEquals(0xff445566, ((ColorDrawable) colors.getCurrent()).getColor());
	}

	@Test
	public void dialogsAndClose() {
		page.alert("余额不足");
		idle();
		assertEquals("余额不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		page.showLoadingMsg("加载中");
		idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		page.hideLoadingMsg();
		idle();
		// The same loading dialog is shown and then hidden, because the window reuses it.
		assertFalse(loading.isShowing());
		page.closeWindow();
		idle();
		// isFinishing after idle shows the close request reached finish on the main thread.
		assertTrue(window.isFinishing());
	}

	@Test
	public void linksAndPages() throws Exception {
		page.openBrowser("http://example.test/a");
		// openBrowser and downloads both leave the app as ACTION_VIEW intents for exactly the same
		// URL.
		assertView("http://example.test/a", shadowOf(window).getNextStartedActivity());
		shadowOf(window.webView).getDownloadListener().onDownloadStart("http://example.test/f.apk", "", "", "", 1);
		assertView("http://example.test/f.apk", shadowOf(window).getNextStartedActivity());

		onBridge(() -> page.loadUrl("http://example.test/b"));
		// Polls up to 100 times at 20 ms, about two seconds, idling each time, because the load
		// can reach the main looper from another thread later.
		for (int i = 0; i < 100 && !"http://example.test/b".equals(shadowOf(window.webView).getLastLoadedUrl()); ++i) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("http://example.test/b", shadowOf(window.webView).getLastLoadedUrl());
		onBridge(page::reload);
		onBridge(page::clearCache);
		idle();
		// reload and clearCache, called from the bridge thread, must each reach the web view after
		// idle.
		assertEquals(1, shadowOf(window.webView).getReloadInvocations());
		assertTrue(shadowOf(window.webView).wasClearCacheCalled());

		// openWindow starts a new window from the current one. open switches window and page to
		// it, and it loads the URL directly under the given title.
		page.openWindow("http://example.test/c", "活动", 0, 1);
		open(window);
		assertEquals("http://example.test/c", shadowOf(window.webView).getLastLoadedUrl());
		assertEquals("活动", window.titleView.getText().toString());
	}

	@Test
	public void cookiesRoundTripAndPersist() {
		// The two-argument set stores a one-key cookie and the three-argument set stores one for
		// token tok. A missing pair reads back as the string "false", not null.
		assertEquals(1, page.setddleCookie("name", "张三"));
		assertEquals(1, page.setddleCookie("tok", "name", "李四"));
		assertEquals("张三", page.getddleCookie("name"));
		assertEquals("李四", page.getddleCookie("tok", "name"));
		assertEquals("false", page.getddleCookie("other", "name"));
		assertEquals(1, page.editddleCookie("name", "王五"));
		assertEquals(1, page.editddleCookie("tok", "name", "赵六"));
		open(main); // a new window reads what the last one stored
		assertEquals("王五", page.getddleCookie("name"));
		assertEquals("赵六", page.getddleCookie("tok", "name"));
		assertEquals(1, page.delddleCookie("name"));
		assertEquals(1, page.delddleCookie("tok", "name"));
		assertEquals("false", page.getddleCookie("name"));
		assertEquals("false", page.getddleCookie("tok", "name"));
		// Editing a deleted pair updates no row, so it returns 0.
		assertEquals(0, page.editddleCookie("tok", "name", "x"));
	}

	@Test
	public void pluginsAreCalledAndTheLoadingMessageAlwaysGoes() throws Exception {
		String plugin = EchoPlugin.class.getName();
		// An empty async value runs the plugin on the calling thread, so param is already set when
		// method returns.
		page.method(plugin, "echo", "", "{\"n\":1}");
		assertEquals(1, EchoPlugin.param.getInt("n"));
		assertSame(Thread.currentThread(), EchoPlugin.thread);
		// echo is called with null here, which overwrites the stored param.
		page.execute(plugin, "echo", "");
		assertNull(EchoPlugin.param);

		// The earlier calls used up the first latch, so a fresh one is needed to wait for the
		// async call.
		EchoPlugin.called = new CountDownLatch(1);
		page.newMethod(plugin, "echo", "1", "{\"n\":2}");
		// async "1" runs the plugin on a new thread, so the test waits on the latch before
		// checking.
		assertTrue(EchoPlugin.called.await(5, TimeUnit.SECONDS));
		assertEquals(2, EchoPlugin.param.getInt("n"));
		assertNotSame(Thread.currentThread(), EchoPlugin.thread);

		page.showLoadingMsg("加载中");
		idle();
		// A missing plugin class is only logged, and the listener still runs. The loading dialog
		// shown above must then be hidden.
		page.method("no.such.Plugin", "echo", "", "");
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Opens the window that the activity started last, as the system would. */
	private void open(android.app.Activity from) {
		// getNextStartedActivity consumes the intent, so each call opens the next window that was
		// started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		window = Robolectric.buildActivity(WebViewCallback.class, intent).setup().get();
		page = (WebViewJSInterface) shadowOf(window.webView).getJavascriptInterface("ddlesdk");
	}

	/** Calls the page's bridge as WebView does, off the main thread. */
	private static void onBridge(Runnable call) throws Exception {
		// task.get blocks until the call finishes and rethrows its failure as ExecutionException,
		// so the checks that follow see its effects.
		FutureTask<Void> task = new FutureTask<>(call, null);
		new Thread(task).start();
		task.get();
	}

	private static void assertView(String url, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	private static void idle() {
		// Runs every main-looper task that is due, such as messages sent to WebViewCallback's
		// handler.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
