/*
 * Shared setup for the tool-page card tests. toolsWithReader logs in as demo, opens the tools tab,
 * taps one feature so the missing reader leads to the M35 search, connects, waits for
 * initialisation, then sets the stub card. pin answers a swipe screen's PIN box and waits for the
 * trading screen. navi keeps the logged-in main screen for subclasses that open other tabs.
 */
package com.jalsafen.ccpb;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.widget.EditText;

import com.jalsafen.Start;
import com.jalsafen.landi.M35TestBase;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.LDTrading;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** 工具页的刷卡业务：只有 M35 的商户 demo，一台配好对的 M35 在蓝牙那头，刷的是种子里的借记卡（密码 123456） */
public abstract class CcpbTestBase extends M35TestBase {
	static final String DEBIT = "6217000010012345678=30121010000000000";
	protected Activity navi;

	/** demo 登录，在工具页点这个功能：还没有刷卡器时打开 M35 的搜索，连上后初始化。返回工具页 */
	protected Activity toolsWithReader(int button) throws Exception {
		navi = login("demo", "demo1234");
		Activity tools = Start.open(shadowOf(shadowOf(((TabActivity) navi).getTabHost()).getSpecByTag("TOOL")).getContentAsIntent());
		// This first tap finds no reader and opens the M35 search, which is why callers tap the
		// same button again to reach the feature itself.
		tools.findViewById(button).performClick();
		search(opened(BtSearchLandi.class), "M35");
		Activity init = opened(InitializationLandi.class);
		waitUntil(() -> "初始化成功".equals(text(init, R.id.initialing_label)));
		// Set only after initialisation; M35Test shows that a swipe without this property finds no
		// card.
		System.setProperty("ydzf.card.track2", DEBIT);
		return tools;
	}

	/** 刷卡界面读到卡后输入密码，等交易界面发出 */
	protected static void pin(Activity swipe) throws Exception {
		// getLatestDialog is null until the swipe screen shows a dialog, so both checks are needed
		// before the dialog is read.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_pwd_32)).setText("123456");
		d.findViewById(R.id.pwd_ok_btn_14).performClick();
		opened(LDTrading.class);
	}
}
