/*
 * A Robolectric test of the three-step merchant registration against the replacement server,
 * ending with a login as the new merchant. A second test checks that step 2 asks for a bank when
 * the bank list fails to load. photo answers the camera intent by writing a JPEG to the output URI
 * the app passed, and select waits for a spinner to load before it picks index 1.
 */
package com.jalsafen.acct;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.jalsafen.AppTestBase;
import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.AccountInfo;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.RegisterStep2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Register a merchant in three steps, then log in with the new account */
public class RegisterTest extends AppTestBase {

	/** Taps a photo button and answers the camera with a picture written where the app asked for it. */
	private static void photo(Activity step1, int button, int label) throws Exception {
		step1.findViewById(button).performClick();
		waitUntil(() -> shadowOf(step1).peekNextStartedActivity() != null); // the camera is open
		Intent camera = shadowOf(step1).getNextStartedActivity();
		// The picture must be in the EXTRA_OUTPUT file before the result is delivered, because the
		// result itself carries none.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			// A blank 640 by 480 bitmap saved as a JPEG at quality 90 is enough for a picture.
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with a null data intent; the picture exists only in the file.
		shadowOf(step1).receiveResult(camera, Activity.RESULT_OK, null);
		// The label over the photo button is hidden once the app has taken the picture.
		waitUntil(() -> !step1.findViewById(label).isShown());
	}

	private static void select(Activity activity, int spinner) throws Exception {
		Spinner s = (Spinner) activity.findViewById(spinner);
		// The spinner fills in the background; a count above one means the loaded entries sit
		// beside index 0.
		waitUntil(() -> s.getCount() > 1);
		s.setSelection(1);
	}

	@Test
	public void newMerchantRegistersAndLogsIn() throws Exception {
		Activity login = launch();
		login.findViewById(R.id.login_regiest).performClick();
		Activity step1 = next(login);
		type(step1, R.id.input_customer_name, "张三");
		type(step1, R.id.input_usr_name, "li si");
		type(step1, R.id.input_id_card, "11010519491231002X");
		type(step1, R.id.input_id_card_address, "北京市西城区");
		step1.findViewById(R.id.regist_step01).performClick();
		// Without photos, step 1 is refused at once, starting with the front ID card photo.
		assertEquals("请拍摄身份证正面照片", ShadowToast.getTextOfLatestToast());
		photo(step1, R.id.pic_positive_rg, R.id.positive_text_08);
		photo(step1, R.id.pic_contrary_rg, R.id.contrary_text_08);
		photo(step1, R.id.pic_holder_rg, R.id.holder_text_08);
		step1.findViewById(R.id.regist_step01).performClick();

		Activity step2 = next(step1);
		select(step2, R.id.bank_select);
		((Spinner) step2.findViewById(R.id.province_select)).setSelection(1);
		// The state list follows the province chosen above, so it is waited for as well.
		select(step2, R.id.state_select);
		AutoCompleteTextView branch = (AutoCompleteTextView) step2.findViewById(R.id.bank_sub_auto_complete);
		branch.setText("工商银行北京西单支行");
		// The typed branch name must narrow the suggestions to exactly one.
		waitUntil(() -> branch.getAdapter() != null && branch.getAdapter().getCount() == 1);
		type(step2, R.id.bank_card_num, "6222020200112233445");
		type(step2, R.id.bank_card_check_num, "6222020200112233445");
		step2.findViewById(R.id.regist_step02).performClick();

		Activity step3 = next(step2);
		type(step3, R.id.your_pwd, "shop2024");
		type(step3, R.id.check_pwd, "shop2024");
		LoginTest.smsCode(step3, server, "13912345678");
		// The real code is kept so a wrong one can be typed by appending "0".
		String code = server.smsCodes.get("13912345678");
		type(step3, R.id.sms_code, code + "0");
		step3.findViewById(R.id.regist_step03).performClick();
		// A wrong code is refused without waiting, so the toast is checked at once.
		assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
		type(step3, R.id.sms_code, code);
		step3.findViewById(R.id.regist_step03).performClick();
		waitForToast("注册成功，请登录");
		assertEquals(UILogin.class, next(step3).getClass());
		// The server stores the registration, and its bcn field must name the bank chosen at index
		// 1.
		assertEquals("工商银行", server.merchants.get("li si").getJSONObject("registration").getString("bcn"));
		assertEquals(UINavi.class, login("li si", "shop2024").getClass());
	}

	@Test
	public void bankListFailedAsksForABank() throws Exception {
		// With the server stopped, the bank list request made when step 2 opens fails.
		server.stop();
		// Step 2 is built without step 1, so registerInfo gets an empty AccountInfo first.
		AppContext.registerInfo = new AccountInfo();
		Activity step2 = Robolectric.buildActivity(RegisterStep2.class).setup().get();
		waitForToast("网络连接失败，请检查网络设置");
		step2.findViewById(R.id.regist_step02).performClick();
		// With no bank chosen, submitting is refused without a server call.
		assertEquals("请选择开户银行", ShadowToast.getTextOfLatestToast());
	}
}
