/*
 * Hosts the tools tab: onClick maps each tile to a feature screen, a toast, or a device-selection
 * step, based on the reader type held in AppContext. Network-backed steps run on worker threads
 * and post their results to the shared handler: startConsume prepares cashier data, getFeeInfo
 * fetches the fee-rate rule and getSwich fetches the display switch. The handler clears the busy
 * flag and the progress dialog, then acts on the message code. Device search screens started for a
 * result return through onActivityResult, where request codes 201, 202 and 203 choose the next
 * screen. startConsume and getFeeInfo set busy; every handled message clears it.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.utils.bean.AccountOverview;
import com.jalsafen.utils.bean.ChangeTransFeeResult;
import com.jalsafen.utils.bean.TextPair;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.ToolListModel;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

import java.util.HashMap;
import java.util.Map;

public class UISubTools extends Activity implements View.OnClickListener {
	/**
	 * handler message for application
	 */
	private static final int MESSAGE_WHAT_ACCOUNT_OVERVIEW = 1046;
	/**
	 * Message codes that worker threads post through HandlerUtil and that handleMessage switches
	 * on; the two fee codes separate a parsed fee rule from a generic failure.
	 */
	private static final int MESSAGE_WHAT_APPLY_CHANGE_TRANSFEE = 4097;
	private static final int MESSAGE_WHAT_APPLY_CHANGE_TRANSFEE_ERROR = 4098;
	/**
	 * Result codes for the getSwich request; only the success code has a branch in the handler, so
	 * the error code only clears progress.
	 */
	private static final int FLAG_RESULT_WHAT_SUCCESS = 14193;
	private static final int FLAG_RESULT_WHAT_ERROR = 14194;
	/**
	 * Posted by startConsume once the fee map is stored; the handler then opens ConsumeScreen.
	 */
	private static final int MESSAGE_WHAT_TAB_RELOAD = 200;
	/**
	 * Posted with an optional String; the handler falls back to a default text when no object is
	 * attached.
	 */
	private static final int MESSAGE_WHAT_ERROR = -200;
	/**
	 * Carries an ApiException whose code and message pick the handler's reaction.
	 */
	private static final int MESSAGE_WHAT_EXCEPTION = 32;
	/**
	 * handler busy flag
	 */
	private Boolean busy = false;
	
	/**
	 * set widgets' listener
	 * register the main views
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_tool_layout);
		// Listeners and the row visibility are set before getSwich, so the handler's later
		// visibility change finds the row already inflated.
		registerView();
		// The switch is fetched only while no flag is cached; with a cached flag, registerView has
		// already applied it.
		if(TextUtils.isEmpty(AppContext.getTxShowFlagText())){
			getSwich();
		}
		AppContext.setCurrentDevice(this, AppContext.getCurrentDevice());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The two non-Bluetooth reader types get opposite indicators: M1210 hides loading and
		// shows progress, ME11 the reverse. Other device types leave both untouched.
		if (AppContext.getCurrentDevice() == DeviceType.M1210) {			
			AppContext.toggleLoading(false, this);
			AppContext.setCurrentDevice(this, DeviceType.M1210);
			AppContext.toggleProgress(true, this);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleProgress(false, this);
			AppContext.setCurrentDevice(this, DeviceType.ME11);
			AppContext.toggleLoading(true, this);
		}
	}
	
	
	private void registerView() {
		findViewById(R.id.tool_function_consume).setOnClickListener(this);// 收银流程
		findViewById(R.id.tool_function_order).setOnClickListener(this);// 订单查询
		findViewById(R.id.tool_function_yecx).setOnClickListener(this);// 余额查询
		findViewById(R.id.tool_function_ishua).setOnClickListener(this);// iShua功能
		findViewById(R.id.tool_function_lixibao).setOnClickListener(this);// 惠钱包理财宝
		findViewById(R.id.tool_function_super_transfer).setOnClickListener(this);// 超级转账
		findViewById(R.id.tool_function_game_recharge).setOnClickListener(this);// 游戏充值
		findViewById(R.id.tool_change_trans_fee).setOnClickListener(this);// 自助更改扣率
		findViewById(R.id.tool_function_xykhk).setOnClickListener(this);// 信用卡还款
		findViewById(R.id.tool_function_sjcz).setOnClickListener(this);// 手机充值
		findViewById(R.id.tool_function_zztx).setOnClickListener(this);// 钱包内提现
		// The extra tool row is shown only for flag values "0" and "2"; any other value, including
		// empty, keeps the layout's own visibility. The handler repeats this check after a fresh
		// fetch.
		if("0".equals(AppContext.getTxShowFlagText()) ||"2".equals(AppContext.getTxShowFlagText())){
			findViewById(R.id.new_tool_layout_lin3).setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_tool);
	}
	
	/**
	 * 连接设备提示
	 * 返回 false 表示已打开设备选择界面
	 */
	private boolean bindDeviceTips() {
		// The value from getDeviceTypes is a comma-separated list of bound device type names, and
		// "N" means none is bound. For example, "M35" selects M35 and opens the Landi search,
		// while "M35,ME30" splits into two and opens the chooser.
		if(!TextUtils.isEmpty(AppContext.getDeviceTypes())){
			if ("N".equals(AppContext.getDeviceTypes())) {
				UiHelper.showToast(this, getString(R.string.bind_no_device));
			} else {
				String[] deviceTypes = AppContext.getDeviceTypes().split(",");
				// With a single type, M35, C821 and ME30 set the device and open their Bluetooth
				// search screen, while ME11, M1210 and M188 only set the device. Any other name
				// shows a toast.
				if (deviceTypes.length == 1) {// 一个设备类型
					if ("M35".equals(deviceTypes[0])) {
						AppContext.setCurrentDevice(this, DeviceType.M35);
						Intent intent = new Intent(this, BtSearchLandi.class);
						startActivity(intent);
					} else if ("C821".equals(deviceTypes[0])) {
						AppContext.setCurrentDevice(this, DeviceType.C821);
						Intent intent = new Intent(this, BtSearchCenterm.class);
						startActivity(intent);
					} else if ("ME30".equals(deviceTypes[0])) {
						AppContext.setCurrentDevice(this, DeviceType.ME30);
						// 启动绑定新大陆设备界面
						Intent intent = new Intent(this, BtSearchNewLand.class);
						startActivity(intent);
					} else if ("ME11".equals(deviceTypes[0])) {
						AppContext.setCurrentDevice(this, DeviceType.ME11);
					} else if ("M1210".equals(deviceTypes[0])) {
						AppContext.setCurrentDevice(this, DeviceType.M1210);
					} else if ("M188".equals(deviceTypes[0])) {
						AppContext.setCurrentDevice(this, DeviceType.M188);
					} else {
						UiHelper.showToast(this, "unknown device:"+ deviceTypes[0]);
					}
				} else {// 多个设备类型
					// ChoseDevice receives the split array, e.g. two entries for "M35,ME30". This
					// is the only path that returns false.
					Intent intent = new Intent(this, ChoseDevice.class);
					intent.putExtra("deviceTypes", (CharSequence[]) deviceTypes);
					startActivity(intent);
					return false;
				}
			}
		}else{//未绑定设备
			UiHelper.showToast(this, getString(R.string.bind_no_device));
		}
		// Every other path returns true, including the toast cases; the callers in onClick do not
		// read the result.
		return true;
	}
	
	/**
	 * 手机充值
	 */
	private void payOrder() {
		// Network and activation are checked before any device routing, so neither search screens
		// nor recharge open without them.
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showNetworkError(this);
			return;
		}
		if(!AppContext.isIisActive()){
			UiHelper.promptNotReady(this);
			return;
		}
		// ME11 needs its scan flag; without it a toast ends the method. Because the device can
		// match only one branch, the chain below does nothing for ME11.
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			if (!AppContext.scanFlag) {
				UiHelper.showToast(this, getString(R.string.connect_device_tips));
				return;
			}else{
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}
		// For Bluetooth readers, an unconnected device opens its search screen with request code
		// 203, and onActivityResult opens MobileRechargeScreen on RESULT_OK. A connected device
		// opens it directly.
		if (AppContext.getCurrentDevice() == DeviceType.M35) {
			if(!UiHelper.isDeviceConnected(DeviceType.M35)){
				Intent intent = new Intent(this, BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
			}else{
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			if(!UiHelper.isDeviceConnected(DeviceType.C821)){
				Intent intent = new Intent(this, BtSearchCenterm.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
			}else{
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			if(!UiHelper.isDeviceConnected(DeviceType.ME30)){
				Intent intent = new Intent(this, BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
			}else{
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
			// 无需其他操作
		}
	}
	
	/**
	 * 信用卡还款
	 */
	private void onPayForCreditCard() {
		// Same gating as payOrder, but with request code 201 so that a successful device search
		// leads to CCPBMain.
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showNetworkError(this);
			return;
		}
		if(!AppContext.isIisActive()){
			UiHelper.promptNotReady(this);
			return;
		}
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			if (!AppContext.scanFlag) {
				UiHelper.showToast(this, getString(R.string.connect_device_tips));
				return;
			}else{
				Intent intent = new Intent(this, CCPBMain.class);
				startActivity(intent);
			}	
		}
		// M1210 and M188 match no branch here and end with no action; onClick already rejects them
		// before calling.
		if (AppContext.getCurrentDevice() == DeviceType.M35) {
			if(!UiHelper.isDeviceConnected(DeviceType.M35)){
				Intent intent = new Intent(this, BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 201);
				startActivityForResult(intent, 201);
			}else{
				Intent intent = new Intent(this, CCPBMain.class);
				startActivity(intent);
			}
		}else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			if(!UiHelper.isDeviceConnected(DeviceType.C821)){
				Intent intent = new Intent(this, BtSearchCenterm.class);
				intent.putExtra("REQUEST_CODE", 201);
				startActivityForResult(intent, 201);
			}else{
				Intent intent = new Intent(this, CCPBMain.class);
				startActivity(intent);
			}
		}else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			if(!UiHelper.isDeviceConnected(DeviceType.ME30)){
				Intent intent = new Intent(this, BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 201);
				startActivityForResult(intent, 201);
			}else{
				Intent intent = new Intent(this, CCPBMain.class);
				startActivity(intent);
			}				
		}
	}
	
	/**
	 * 收银流程
	 */
	private void startConsume() {
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		// Progress is shown before the busy check, so a tap while busy starts no thread; the
		// running request's handler message dismisses it.
		UiHelper.showProgress(this);
		if (!busy) {
			busy = true;
			new Thread() {
				@Override
				public void run() {
					try {
						// Each request in this class carries the operator code, login key and
						// device uid under the short keys oc, lk and pm.
						Map<String, String> requestDataMap = new HashMap<String, String>();
						requestDataMap.put("oc", AppContext.getOperatorCode());
						requestDataMap.put("lk", AppContext.getLoginKey());
						requestDataMap.put("pm", AppContext.getDeviceUid());
						// parseCodeItem reduces the response to a string; "E0" is answered inline
						// here, and any other value is parsed as the fee map.
						String responseString = ResponseParser.parseCodeItem(HttpClient.post(requestDataMap, null, "https://app.paygate.example/mes/cflv/cft"));
						if ("E0".equals(responseString)) {// 登录过期，重新登录
							UiHelper.dismissProgress();
							UiHelper.showToast(UISubTools.this, "登录过期，请重新登录");
						} else {
							ToolListModel toolList = new ToolListModel();
							toolList.feeMap = ToolListModel.parse(responseString);
							// A non-empty map is saved in the user session together with the raw
							// response before the handler opens ConsumeScreen. A null or empty map
							// posts an error with its own text.
							if (toolList.feeMap != null && toolList.feeMap.size() > 0) {
								AppContext.setUserSession(UISubTools.this, toolList, responseString);
								HandlerUtil.sendMessage(handler, MESSAGE_WHAT_TAB_RELOAD);
							} else {
								HandlerUtil.sendMessage(handler, MESSAGE_WHAT_ERROR, "服务端异常");
							}
						}
					} catch (ApiException e) {
						// Other exceptions post MESSAGE_WHAT_ERROR with no object, so the handler
						// shows its default failure text.
						HandlerUtil.sendMessage(handler, MESSAGE_WHAT_EXCEPTION, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, MESSAGE_WHAT_ERROR);
					}
				}
			}.start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK continues the flow; a cancelled search leaves the user on this screen.
		if(resultCode == Activity.RESULT_OK){
			// Code 201 comes from onPayForCreditCard and 203 from payOrder, so each resumes the
			// feature that needed the connection.
			if(requestCode == 201){
				Intent intent = new Intent(UISubTools.this, CCPBMain.class);
				startActivity(intent);
			}else if(requestCode == 202){
				// Code 202 opens the swipe-and-PIN screen that matches the current reader, passing
				// businessType 41 as is.
				if (AppContext.getCurrentDevice() == DeviceType.M35) {
					Intent intent = new Intent(this, LDSwipAndPIN.class);
					intent.putExtra("businessType", 41);
					startActivity(intent);
				} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
					Intent intent = new Intent(this, STSwipAndPIN.class);
					intent.putExtra("businessType", 41);
					startActivity(intent);
				} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
					Intent intent = new Intent(this, NLSwipAndPIN.class);
					intent.putExtra("businessType", 41);
					startActivity(intent);
				} 
			}else if(requestCode == 203){
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.main_head_back :
        	this.finish();
            break;
        case R.id.main_head_right :
        	Intent intent = new Intent(this, UINotice.class);
			startActivity(intent);	
            break;
		case R.id.tool_function_consume:// 收银流程
			// DeviceType.NULL means no reader is chosen yet. bindDeviceTips picks one or opens a
			// search or chooser screen, and the tap ends there, so the feature needs a second tap.
			if (AppContext.getCurrentDevice() == DeviceType.NULL) {
				bindDeviceTips();
				break;
			}
			startConsume();
			break;
		case R.id.tool_function_order:// 订单查询
			if (AppContext.getCurrentDevice() == DeviceType.NULL) {
				bindDeviceTips();
				break;
			}
			AppContext.setCurrentDevice(this, AppContext.getCurrentDevice());
			startActivity(new Intent(this, OrderScreen.class));
			break;
		case R.id.tool_function_yecx:// 余额查询
			UiHelper.showToast(this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_ishua:// iShua功能
			String shopType = AppContext.getMccCode();
			// With the database flag off, only MCC "9998" may open IshuaFunc, and it skips the
			// device check; any other MCC gets a toast. With the flag on, a device must be chosen
			// first.
			if (!"9998".equals(shopType) && !AppContext.isDbEnabled()) {
				UiHelper.showToast(this, getString(R.string.bind_no_device));
				break;
			}
			if ("9998".equals(shopType) && !AppContext.isDbEnabled()) {
				startActivity(new Intent(this, IshuaFunc.class));
				break;
			}
			if (AppContext.getCurrentDevice() == DeviceType.NULL) {
				bindDeviceTips();
				break;
			}
			AppContext.setCurrentDevice(this, AppContext.getCurrentDevice());
			startActivity(new Intent(this, IshuaFunc.class));
			break;
		case R.id.tool_function_lixibao://惠收款理财宝
			UiHelper.showToast(this, getString(R.string.waitfor));
		    break;
		case R.id.tool_function_super_transfer://超级转账
			UiHelper.showToast(this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_game_recharge://游戏充值
			UiHelper.showToast(this, getString(R.string.waitfor));
			break;
		case R.id.tool_change_trans_fee://自助更改扣率
			getFeeInfo();
			break;
		case R.id.tool_function_sjcz:// 手机充值
			if (AppContext.getCurrentDevice() == DeviceType.NULL) {
				bindDeviceTips();
				break;
			}
			// M1210 and M188 are rejected here, so payOrder only receives ME11 or a Bluetooth
			// reader.
			if (AppContext.getCurrentDevice() == DeviceType.M1210 || AppContext.getCurrentDevice() == DeviceType.M188) {
				UiHelper.showToast(this, "此款机具尚不支持话费充值");
			} else {
				AppContext.setCurrentDevice(this, AppContext.getCurrentDevice());
				payOrder();
			}
			break;
		case R.id.tool_function_xykhk:// 信用卡还款
			if (AppContext.getCurrentDevice() == DeviceType.NULL) {
				bindDeviceTips();
				break;
			}
			if (AppContext.getCurrentDevice() == DeviceType.M1210 || AppContext.getCurrentDevice() == DeviceType.M188) {
				UiHelper.showToast(this, "此款机具尚不支持信用卡还款");
			} else {
				AppContext.setCurrentDevice(this, AppContext.getCurrentDevice());
				onPayForCreditCard();
			}
			break;
		case R.id.tool_function_zztx:
			// Switches UINavi's static tab host to its second tab and clicks that tab's search
			// icon.
			UINavi.tabHost.setCurrentTab(1);
			UINavi.searchTabIcon.performClick();
			break;
		default:
			break;
		}
	}

	
	/**
	 * 获取费率信息
	 */
	private void getFeeInfo() {
		new Thread() {
			@Override
			public void run() {
				// The network check and the progress dialog run on the worker thread, before the
				// busy flag is claimed.
				if (!UiHelper.isNetworkAvailable(UISubTools.this)) {
					UiHelper.showToast(UISubTools.this, getString(R.string.network_not_connected));
					return;
				}
				UiHelper.showProgress(UISubTools.this);
				boolean claimed;
				// busy is read and set under a lock on the activity, so two quick taps cannot both
				// claim it. A thread that loses the claim just ends.
				synchronized (UISubTools.this) {
					claimed = !busy;
					if (claimed) {
						busy = true;
					}
				}
				if (claimed) {
					try {
						Map<String, String> requestDataMap = new HashMap<String, String>();
						requestDataMap.put("oc", AppContext.getOperatorCode());
						requestDataMap.put("lk", AppContext.getLoginKey());
						requestDataMap.put("pm", AppContext.getDeviceUid());
					    // parseFeeRule turns the response into a ChangeTransFeeResult for the
					    // handler; ApiException and other failures post separate codes.
					    String responseString = HttpClient.post(requestDataMap, "", "https://app.paygate.example/mes/cflv/amq");
						ChangeTransFeeResult feeRsult = ResponseParser.parseFeeRule(responseString);
						HandlerUtil.sendMessage(handler, MESSAGE_WHAT_APPLY_CHANGE_TRANSFEE, feeRsult);
				      } catch (ApiException e) {
						HandlerUtil.sendMessage(handler, MESSAGE_WHAT_EXCEPTION, e);
				      } catch (Exception e) {
						HandlerUtil.sendMessage(handler, MESSAGE_WHAT_APPLY_CHANGE_TRANSFEE_ERROR);
				      }
				}
			}
		}.start();

	}
	
	/**
	 *  取开关
	 */
	private void getSwich(){
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> requestDataMap = new HashMap<String, String>();
					requestDataMap.put("oc", AppContext.getOperatorCode());
					requestDataMap.put("lk", AppContext.getLoginKey());
					requestDataMap.put("pm", AppContext.getDeviceUid());
					// This request passes the login key as the second argument, where the other
					// two requests pass null or an empty string.
					String responseString = HttpClient.post(requestDataMap, AppContext.getLoginKey(), "https://app.paygate.example/mes/scc/os");
					TextPair textPair = ResponseParser.parseFlagResult(responseString);
					HandlerUtil.sendMessage(handler, FLAG_RESULT_WHAT_SUCCESS,textPair);
				} catch (Exception e) {// 忽略此处的 任何异常
					HandlerUtil.sendMessage(handler, FLAG_RESULT_WHAT_ERROR);
				}
			}
		}.start();
	}
	
	/**
	 * 处理后台请求结果
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, including the switch result, which never set busy; clearing
			// first lets the next tap start a request.
			busy = false;
			UiHelper.dismissProgress();
			switch (msg.what) {
			case MESSAGE_WHAT_TAB_RELOAD:
				AppContext.setCurrentDevice(UISubTools.this,AppContext.getCurrentDevice());
				startActivity(new Intent(UISubTools.this, ConsumeScreen.class));
				break;
			case MESSAGE_WHAT_ERROR:
				// The object is a String only when a worker attached one; the exception path
				// attaches none, which gives the default text.
				String error = (String) msg.obj;
				if (error == null)
					error = "获取数据失败";
				UiHelper.showToast(UISubTools.this,error);
				break;
			case MESSAGE_WHAT_EXCEPTION:
				ApiException e = (ApiException) msg.obj;
				// Code 838 with message "123" opens UIHqbProtocol; other 838 messages go to
				// handleSessionExpired. Code 1364 with "E0" opens UILogin, and code 33 with "E0"
				// only shows a toast.
				if (e.getCode() == 838) {
					String message = e.getMessage();
					if ("123".equals(message)) {
						Intent intent = new Intent(UISubTools.this,UIHqbProtocol.class);
						UISubTools.this.startActivity(intent);
					} else {
						HandlerUtil.handleSessionExpired(UISubTools.this, e);
					}
				} else if (e.getCode() == 1364) {
					String message = e.getMessage();
					if ("E0".equals(message)) {// 登录过期，重新登录
						Intent intent = new Intent(UISubTools.this,UILogin.class);
						UISubTools.this.startActivity(intent);
					} else {
						HandlerUtil.handleSessionExpired(UISubTools.this, e);
					}
				} else if (e.getCode() == 33) {
					String message = e.getMessage();
					if ("E0".equals(message)) {// 登录过期，重新登录
						UiHelper.showToast(UISubTools.this, "登录过期，请重新登录");
					}
				} else {
					// Any other code goes to handleApiError first; its message is shown as a toast
					// only when that call returns false.
					if (!UiHelper.handleApiError(UISubTools.this, e)) {
						UiHelper.showToast(UISubTools.this, e.getMessage());
					}
				}
				break;
			case FLAG_RESULT_WHAT_SUCCESS:
				TextPair textPair = (TextPair) msg.obj;
				if (textPair != null) {
					String result = textPair.text;
					// "00" stores the extra value as the flag and reveals the row for "0" or "2";
					// "E0" sends the user to login, and any other text is ignored.
					if ("00".equals(result)) {// 设置标志
						AppContext.setTxShowFlagText(UISubTools.this,textPair.extra);
						if ("0".equals(AppContext.getTxShowFlagText()) || "2".equals(AppContext.getTxShowFlagText())) {
							findViewById(R.id.new_tool_layout_lin3).setVisibility(View.VISIBLE);
						}
						
					}else if ("E0".equals(result)) {// 登录过期，重新登录
						UiHelper.showToast(UISubTools.this, "登录过期，请重新登录");
						Intent intent = new Intent(UISubTools.this,UILogin.class);
						UISubTools.this.startActivity(intent);
					}
				}
				break;
			case MESSAGE_WHAT_APPLY_CHANGE_TRANSFEE:
				ChangeTransFeeResult feeResult = (ChangeTransFeeResult)msg.obj;
				// Remark "INIT" means a change request is pending, so the change screen is not
				// opened.
				if ("INIT".equals(feeResult.remark)) {
					UiHelper.showToast(UISubTools.this, "正在审核中");
				} else {
					// An audit count above 2.0 stops here: 3 gives the limit toast, while 2 still
					// opens UIChangeTransFree with the result as an extra. The early return is
					// safe because busy was already cleared.
					if (feeResult.auditCount > 2.0) {
						UiHelper.showToast(UISubTools.this, "次数超限:"
												+ "每天至多两次");
						return;
					}
					Intent intent = new Intent(UISubTools.this,UIChangeTransFree.class);
					intent.putExtra("feeRsult", feeResult);
					UISubTools.this.startActivity(intent);
				}
				break;
			case MESSAGE_WHAT_ACCOUNT_OVERVIEW:
				AccountOverview aoView = (AccountOverview) msg.obj;
				// Opens UIHQBProfit with the overview and the name "UISubTools" as extras.
				Intent intentOne = new Intent(UISubTools.this,UIHQBProfit.class);
				intentOne.putExtra("mainScreenData", aoView);
				intentOne.putExtra("classname", "UISubTools");
				UISubTools.this.startActivity(intentOne);
				break;
			case MESSAGE_WHAT_APPLY_CHANGE_TRANSFEE_ERROR:
				UiHelper.showToast(UISubTools.this, "获取数据失败");
				break;
			default:
				break;
			}
		}
	};
}
