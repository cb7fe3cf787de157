/*
 * Connects the game to the DDleSDK service for login, payment orders and the community page. init
 * registers a login callback that passes the token, app id and game user id to the game as
 * PlatformMessage command 1300. decode reads game messages: id -5 opens the community page and id
 * -2 places a payment order. init must be called first with an Activity, because each SDK call
 * casts the saved context to Activity.
 */
package platform;

import android.app.Activity;
import android.content.Context;

import com.drabelio.ddlesdk.DDleSDK;
import com.drabelio.ddlesdk.callback.SDKCallback;

import common.MainView;
import common.PlatformMessage;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Platform {

	private Context m_context;
	public static final String APPKEY = "YOUR_APP_KEY";

	/**
	 * Null until the login callback parses a result.
	 */
	public String gameuserid;
	
	// 初始化
	public void init(Context context) {
		
		m_context = context;
		DDleSDK.init(m_context);
		DDleSDK.execute(new SDKCallback() {

			@Override
			public void callBack(String actionString, String resultString) {
				try {
					// The result must be a JSON object with token, appid and gameuserid; if any is
					// missing, the JSONException is swallowed and no message is sent.
					JSONObject jsonObject = (JSONObject) new JSONTokener(resultString)
							.nextValue();
					String token = jsonObject.getString("token");
					String appId = jsonObject.getString("appid");
					gameuserid = jsonObject.getString("gameuserid");
					// 登录成功：token、平台APPID和uid
					PlatformMessage msg = new PlatformMessage();
					msg.setCmdId(1300);
					msg.setBoolean(true);
					// The strings are sent in this order: "appid,gameuserid" first, then the
					// token.
					msg.setString(appId + "," + gameuserid);
					msg.setString(token);
					msg.send();
				} catch (JSONException e) {

				}
			}
		}, "login");
	}
	
	// 刷新
	public void update() {
	}
	
	// 登录
	public void login() {
		// Starts the login flow; its result arrives in the callback registered in init.
		DDleSDK.execute((Activity)m_context, "login", null);
	}
	
	// 登出
	public void logout() {
		
	}
	
	// 支付
	public void pay(String orderid, String productname, int totalPrice, int unitPrice, String userid, String callbackurl, String roleName, String roleId,
			String uid) {

		try {
			// Builds the order as one JSON object; quantity is fixed at 1 and amount carries the
			// total price.
			JSONStringer json = new JSONStringer();
			json.object();
			json.key("exorderno"); // 订单号
			json.value(orderid);
			json.key("amount"); // 订单金额
			json.value(totalPrice);
			json.key("quantity");// 道具数量
			json.value(1);
			json.key("notifyurl"); // 支付结果异步通知Url
			json.value(callbackurl);			
			// The time is device-local with second precision, always 14 digits.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); 
			long time = System.currentTimeMillis();
			String strDateTime = sdf.format(time);			
			json.key("time"); // 时间格式：yyyyMMddHHmmss
			json.value(strDateTime);			
			json.key("userid"); // 游戏内的账户id
			json.value(uid);			
			json.key("roleid"); // 游戏内的角色id
			json.value(roleId);			
			json.key("rolename"); // 游戏内的角色名字
			json.value(uid);
			
			json.endObject();

			String resultString = json.toString();
			DDleSDK.execute((Activity)m_context, "order", resultString);
		} catch (JSONException e) {
			// A JSON failure is rethrown unchecked, so it reaches the caller, here the handler's
			// runnable.
			throw new RuntimeException(e);
		}
	}
	
	// 社区
	public void center(Context context) {
		// Uses the context saved by init, not the argument.
		DDleSDK.execute((Activity)m_context, "center", null); 
	}

	public void decode(PlatformMessage msg, short messageID) {
		// Message ids other than -5 and -2 do nothing.
		switch(messageID)
		{
		case -5:
			{
				center(m_context);
			}
			break;		
		case -2:
			{
				// Each getString or getInt takes the next value, so every field must be read in
				// the order the sender wrote it, or the later reads go out of step.
				final String exorderno = msg.getString();
				final String productname = msg.getString();
				final int amount = msg.getInt();
				final int units = msg.getInt();
				final String sign = msg.getString();
				final String service = msg.getString();
				final String notefyurl = msg.getString();
				final String userid = msg.getString();
				final String roleid = msg.getString();
				final String rolename = msg.getString();
				// pay runs later on the handler's thread; the fields are read into finals now, so
				// the runnable never touches msg.
				MainView.s_handler.post(new Runnable() {
					@Override
					public void run() {

						pay(exorderno, productname, amount, units, sign + amount, notefyurl, userid, roleid, rolename);
					}
				});
			}
		}
	}
}
