/*
 * Robolectric tests of the account flows against the replacement server that AppTestBase starts
 * for each test. A seeded demo merchant logs in, is refused with an empty or wrong password, and
 * logs out. It also changes its password, finds its user name, and resets its password by SMS
 * code. The start logs the merchant out when the server has lost the session. Helpers open the
 * merchant tab of UINavi and type the SMS code that the server keeps per phone number.
 */
package com.jalsafen.acct;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.AppTestBase;
import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.stub.ReplacementServer;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.UIChgPwd;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.ui.UINavi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, log out, wrong password, change password, the start's background calls */
public class LoginTest extends AppTestBase {

	/** Taps the merchant tab of UINavi and opens the activity the tab holds. */
	static Activity merchantTab(Activity navi) throws Exception {
		// The click selects the merchant tab; its activity is built below from the tab spec's
		// content intent.
		navi.findViewById(R.id.tab3_merchant).performClick();
		// The tab host and its current spec are read through their Robolectric shadows.
		ShadowTabHost tabs = Shadow.extract(((UINavi) navi).getTabHost());
		return Start.open(((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getCurrentTabSpec())).getContentAsIntent());
	}

	/** Asks the screen for an SMS code to the phone and types the code that the server sent. */
	static void smsCode(Activity screen, ReplacementServer server, String phone) throws Exception {
		type(screen, R.id.phone_num, phone);
		screen.findViewById(R.id.get_sms_code).performClick();
		// Waiting for this toast ensures the server has issued the code before smsCodes is read.
		waitForToast("验证码已发送，请注意查收");
		type(screen, R.id.sms_code, server.smsCodes.get(phone));
	}

	@Test
	public void seededMerchantLogsIn() throws Exception {
		// demo / demo1234 is the merchant the replacement server is seeded with.
		Activity navi = login("demo", "demo1234");
		assertEquals(UINavi.class, navi.getClass());
		assertTrue(AppContext.isLoggedIn());
		assertEquals("demo", AppContext.getUserName());
		// A background fetch after login fills cacheMap, so the test polls until the entry under
		// "51" holds this text.
		waitUntil(() -> "余额不足".equals(AppContext.cacheMap.get("51")));
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
		Activity login = launch();
		type(login, R.id.login_username_et_001, "demo");
		login.findViewById(R.id.login_btn_001).performClick();
		// An empty password is refused without a server call, so the toast is checked at once.
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_pwd_et_001, "wrong123");
		login.findViewById(R.id.login_btn_001).performClick();
		// A wrong password is refused by the server, so the toast arrives later and is waited for.
		waitForToast("用户名或密码错误");
		assertFalse(AppContext.isLoggedIn());
		// A refused login must not open any screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void logoutEndsTheSessionAndShowsLogin() throws Exception {
		Activity merchant = merchantTab(login("demo", "demo1234"));
		// The login key is taken before logout so the old session can be checked with the server
		// afterwards.
		Map<String, String> params = Map.of("lk", AppContext.getLoginKey());
		merchant.findViewById(R.id.logout_btn_001).performClick();
		assertEquals(UILogin.class, next(merchant).getClass());
		assertFalse(AppContext.isLoggedIn());
		// The old key is posted straight to the server, which must now answer with flag text E0.
		assertEquals("E0", ResponseParser.parseFlagResult(HttpClient.post(params, "", "http://api.paygate.example/mes/scc/os")).text);
	}

	@Test
	public void changedPasswordLogsIn() throws Exception {
		Activity merchant = merchantTab(login("demo", "demo1234"));
		((ListView) merchant.findViewById(R.id.merchant_funcs_list_listview)).performItemClick(null, 0, 0);
		// The first item of the merchant functions list opens the password change screen.
		Activity chg = next(merchant);
		assertEquals(UIChgPwd.class, chg.getClass());
		// A wrong old password must be refused before the right one is tried.
		type(chg, R.id.old_pwd, "wrong123");
		type(chg, R.id.your_pwd, "newpass99");
		type(chg, R.id.check_pwd, "newpass99");
		chg.findViewById(R.id.chg_pwd_submit).performClick();
		waitForToast("原密码错误");
		// The new and confirm fields keep their text, so only the old password is typed again.
		type(chg, R.id.old_pwd, "demo1234");
		chg.findViewById(R.id.chg_pwd_submit).performClick();
		waitForToast("密码修改成功");
		// Login data is cleared so that launch shows UILogin instead of going straight to UINavi.
		AppContext.clearLoginData(chg);
		assertEquals(UINavi.class, login("demo", "newpass99").getClass());
	}

	@Test
	public void startReadsTheFlagOfTheLoggedInMerchant() throws Exception {
		login("demo", "demo1234");
		// Launching again while logged in skips the login screen.
		assertEquals(UINavi.class, launch().getClass());
		// The start reads the merchant's flag in the background, so the test polls until it is
		// "0".
		waitUntil(() -> "0".equals(AppContext.getTxShowFlagText()));
	}

	@Test
	public void sessionExpiredOnTheServerLogsOutAtStart() throws Exception {
		login("demo", "demo1234");
		server.stop();
		server = ReplacementServer.start(); // the back end has forgotten the session
		AppContext.setTransactionTime(RuntimeEnvironment.getApplication(), 0); // the cached messages are old
		// The start must notice the lost session, log out and open UILogin instead of UINavi.
		assertEquals(UILogin.class, launch().getClass());
		assertTrue(ShadowToast.showedToast("登录过期，请重新登录"));
		assertFalse(AppContext.isLoggedIn());
	}

	@Test
	public void forgottenUserNameIsShown() throws Exception {
		Activity login = launch();
		login.findViewById(R.id.find_usrname_001).performClick();
		Activity find = next(login);
		// 13800138000 is the phone number the server holds for demo, so the result names that
		// user.
		smsCode(find, server, "13800138000");
		find.findViewById(R.id.find_submit).performClick();
		// The result text is set after a server reply, so it is polled.
		waitUntil(() -> "您的用户名：demo".equals(((TextView) find.findViewById(R.id.find_result)).getText().toString()));
	}

	@Test
	public void forgottenPasswordIsResetAndLogsIn() throws Exception {
		Activity login = launch();
		login.findViewById(R.id.find_pwd_001).performClick();
		Activity find = next(login);
		type(find, R.id.input_usr_name, "demo");
		type(find, R.id.your_pwd, "reset2024");
		type(find, R.id.check_pwd, "reset2024");
		smsCode(find, server, "13800138000");
		find.findViewById(R.id.find_submit).performClick();
		// Only the start of the result message is checked.
		waitUntil(() -> ((TextView) find.findViewById(R.id.find_result)).getText().toString().startsWith("密码已重置"));
		// Logging in with the new password shows the reset reached the server.
		assertEquals(UINavi.class, login("demo", "reset2024").getClass());
	}
}
