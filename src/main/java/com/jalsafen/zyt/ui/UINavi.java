/*
 * Hosts the app's main three-tab screen and handles its startup and its back-key exit. onCreate
 * registers the activity with ActivityStack, wires the three tab icons, builds the tabs, switches
 * to the stored device and starts background services, two of them after a delay. onResume
 * reselects the tab stored in AppContext.workMode and, when the merchant name is empty or the last
 * load failed, fetches index info on a worker thread. The back key first closes whichever
 * connected card reader matches, through its controller, and then calls exitApp. tabHost and
 * searchTabIcon are static, so they hold the views of the most recently created instance.
 */
package com.jalsafen.zyt.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.newland.controller.Listener.CloseDeviceListener;
import com.jalsafen.utils.bean.IndexInfo;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.push.NotificationService;
import com.jalsafen.zyt.service.DevStatcSrvc;
import com.jalsafen.zyt.service.GongGaoService;
import com.jalsafen.zyt.service.XMPPRegistService;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.me11.ME11Knows;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.EntryMode;

import java.util.HashMap;
import java.util.Map;

public class UINavi extends TabActivity implements View.OnClickListener {
	/**
	 * Static and assigned in setupTabs, so it is null until onCreate of some instance has run.
	 */
	public static TabHost tabHost;
	public static ImageView searchTabIcon;
	/**
	 * True only between onResume and onPause, that is, while this screen is in the foreground;
	 * public and static so other classes can read it.
	 */
	public static boolean pushEnabled = false;

	private ImageView toolsTabIcon;
	private ImageView merchantTabIcon;
	/**
	 * Created and shown only when the DB flag is off; BindDialog dismisses itself through this
	 * field.
	 */
	private BindDialog bindDialog;

	//加载首页信息
	private void loadIndexInfo(){
		
		// The request runs off the main thread. AppContext.printFlag records the outcome: false
		// after the merchant name is saved, true on any exception, and onResume reloads while it
		// is true.
		new Thread(){
			@Override
			public void run() {
				try {
					//请求参数
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					params.put("osType", "ANDROID");
					// pushId is sent only when a non-empty code exists; otherwise the key is left
					// out of the request.
					if (!TextUtils.isEmpty(AppContext.getJriCode())) {
						params.put("pushId", AppContext.getJriCode());
					}
					
					//发送请求并接收响应
					String jsonResp = HttpClient.post(params, AppContext.getLoginToken(), "https://api.payment.example/customerapp/user/getindexinfo");
					
					//解析响应消息
					IndexInfo info = ResponseParser.parseMerchantSummary(jsonResp);
					
					//保存商户名
					AppContext.setMerchantName(UINavi.this, info.customerShortName);
					// Cleared only after the merchant name has been stored, so a response that
					// fails to parse still counts as a failure.
					AppContext.printFlag = false;
				} catch (Exception e){
					// Any failure sets the flag, whether network, parse or a null result, so the
					// next onResume triggers another load.
					AppContext.printFlag = true;
				}
			}
		}.start();
	}

	/**
	 * workMode is stored before the branches, so onResume restores whichever tab was last chosen.
	 * compareTo returning 0 means the same enum constant; exactly one icon gets its pressed image.
	 * For any other non-null mode, only workMode changes.
	 */
	private void selectTab(EntryMode mode) {
		AppContext.workMode = mode;
		if(EntryMode.TOOL.compareTo(AppContext.workMode) == 0) {
			toolsTabIcon.setImageResource(R.drawable.tab_tools_pressed);
			searchTabIcon.setImageResource(R.drawable.tab_search_normal);
			merchantTabIcon.setImageResource(R.drawable.tab_merchant_normal);
			// Tags must match those given in setupTabs, which are also EntryMode.toString().
			tabHost.setCurrentTabByTag(EntryMode.TOOL.toString());
		} else if(EntryMode.SEARCH.compareTo(AppContext.workMode) == 0) {
			toolsTabIcon.setImageResource(R.drawable.tab_tools_normal);
			searchTabIcon.setImageResource(R.drawable.tab_search_pressed);
			merchantTabIcon.setImageResource(R.drawable.tab_merchant_normal);
			tabHost.setCurrentTabByTag(EntryMode.SEARCH.toString());
		} else if(EntryMode.MERCHANT.compareTo(AppContext.workMode) == 0) {
			toolsTabIcon.setImageResource(R.drawable.tab_tools_normal);
			searchTabIcon.setImageResource(R.drawable.tab_search_normal);
			merchantTabIcon.setImageResource(R.drawable.tab_merchant_pressed);
			tabHost.setCurrentTabByTag(EntryMode.MERCHANT.toString());
		}
	}

	/**
	 * Each tab's tag and indicator text are the EntryMode string, and its content is a
	 * sub-activity intent; TOOL, SEARCH and MERCHANT get indices 0, 1 and 2. This must run before
	 * selectTab, which first runs from onResume.
	 */
	private void setupTabs() {
		tabHost = getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec(EntryMode.TOOL.toString())
				.setContent(new Intent(this, UISubTools.class))
				.setIndicator(EntryMode.TOOL.toString()));
		
		tabHost.addTab(tabHost
				.newTabSpec(EntryMode.SEARCH.toString())
				.setContent(new Intent(this, UISubSearch.class))
				.setIndicator(EntryMode.SEARCH.toString()));
		
		tabHost.addTab(tabHost
				.newTabSpec(EntryMode.MERCHANT.toString())
				.setContent(new Intent(this, UISubMerchant.class))
				.setIndicator(EntryMode.MERCHANT.toString()));
	}
	
	// 监听到返回按钮点击事件
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is handled here; devices are tested in the order M35, C821,
		// ME30, ME11, and the first match returns, so at most one device is closed.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            //若M35设备已被初始化，且处于运行状态
			if ( AppContext.getCurrentDevice() == DeviceType.M35 && AppContext.landiController != null && UiHelper.isDeviceConnected(DeviceType.M35) ) {
		        // The progress view stays up until the close callback dismisses it.
		        UiHelper.showProgress(this);
				long openStartTime = System.currentTimeMillis();
				// For M35, exitApp runs only in the close callback, after the loading view is
				// hidden.
				AppContext.landiController.a(new com.landicorp.b.a.a_2.q(){
					@Override
					public void a()  {
                        UiHelper.dismissProgress();
						ActivityStack.getInstance().exitApp();
					}
				});
				return true;
			}
			
            //若C821设备已被初始化，且处于运行状态
			if ( AppContext.getCurrentDevice() == DeviceType.C821 && AppContext.centermController != null && UiHelper.isDeviceConnected(DeviceType.C821) ) {
				// C821 is closed with a direct call, so exitApp follows right away without a
				// loading view.
				AppContext.centermController.a();
				ActivityStack.getInstance().exitApp();
				return true;
			}
			
            //若ME30设备已被初始化，且处于运行状态
			if ( AppContext.getCurrentDevice() == DeviceType.ME30 && AppContext.newLandBtController != null && UiHelper.isDeviceConnected(DeviceType.ME30) ) {
		        UiHelper.showProgress(this);
		        long startTime = System.currentTimeMillis();
				AppContext.newLandBtController.closeDevice(new CloseDeviceListener(){
					@Override
					public void result(int status) {
						// Only status 0 hides the loading view and calls exitApp. Any other
						// status leaves the loading view shown.
						if(status==0){
							UiHelper.dismissProgress();
							ActivityStack.getInstance().exitApp();
						}
					}
                 });
				return true;
			}
			
        
            //若ME11设备已被初始化
			if ( AppContext.getCurrentDevice() == DeviceType.ME11 && AppContext.newLandAdController != null && AppContext.scanFlag) {
		        // ME11 is matched on AppContext.scanFlag instead of isDeviceConnected. As with
		        // ME30, only a callback status of 0 dismisses the progress and exits.
		        UiHelper.showProgress(this);
		        long startTime = System.currentTimeMillis();
		        AppContext.newLandAdController.adCloseDevice(new CloseDeviceListener(){
					@Override
					public void result(int status) {
						if(status==0){
							UiHelper.dismissProgress();
							ActivityStack.getInstance().exitApp();
						}
						
					}
                 });
		        return true;
			}
			
			// No open device matched, so exitApp is called directly.
			ActivityStack.getInstance().exitApp();
			// Returning true consumes the key, so the default back handling never runs for this
			// screen.
			return true;
		} else {
			// Other keys, and the key-up of back, take the normal dispatch path.
			return super.dispatchKeyEvent(event);
		}
	}

	// 监听 TAB 按钮点击事件
	@Override
	public void onClick(View v) {
		// Ids are the three icons wired in onCreate; any other id is ignored.
		switch (v.getId()) {
			case R.id.tab1_tools:
				selectTab(EntryMode.TOOL);
				break;
	
			case R.id.tab2_search:
				selectTab(EntryMode.SEARCH);
				break;
	
			case R.id.tab3_merchant:
				selectTab(EntryMode.MERCHANT);
				break;
	
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must supply the three icon ids and the TabHost that getTabHost looks up.
		setContentView(R.layout.navi_tabs);
	
		// Registered with the same ActivityStack whose exitApp the back key calls.
		ActivityStack.getInstance().addActivity(this);
		
		toolsTabIcon = (ImageView) findViewById(R.id.tab1_tools);
		searchTabIcon = (ImageView) findViewById(R.id.tab2_search);
		merchantTabIcon = (ImageView) findViewById(R.id.tab3_merchant);
		
		// 设置TAB图标的点击事件
		toolsTabIcon.setOnClickListener(this);
		searchTabIcon.setOnClickListener(this);
		merchantTabIcon.setOnClickListener(this);
		
		// 启动公告信息服务
		this.startService(new Intent(this, GongGaoService.class));

		// Tabs are built before switchDevice and before the first selectTab in onResume.
		setupTabs(); // 初始化TAB页面
		
		// 默认初始化所选设备
		AppContext.switchDevice(UINavi.this, AppContext.getCurrentDevice());
		// contains is a substring test on the device-type string; ME11Knows opens only when that
		// string is non-empty and the master key is set.
		if(!TextUtils.isEmpty(AppContext.getDeviceTypes()) && AppContext.getDeviceTypes().contains("ME11") && AppContext.isMasterKeySet()){
			startActivity(new Intent(UINavi.this, ME11Knows.class));
		}
		
		// The bind dialog's only handled button opens IshuaFunc.
		if(!AppContext.isDbEnabled()){
			bindDialog = new BindDialog(this, R.style.MyDialogs);
			bindDialog.show();
		}
		
		try{
			// If getDeviceTypes() returns null, the resulting exception is swallowed. The toast
			// needs the DB flag, more than one comma-separated entry (e.g. "A,B" gives 2) and no
			// device selected.
			String[] updateTimeArray = AppContext.getDeviceTypes().split(",");
			int updateTime = updateTimeArray.length;
			if(AppContext.isDbEnabled() && updateTime > 1 && AppContext.getCurrentDevice() == DeviceType.NULL){
				UiHelper.showToast(UINavi.this, "请先前往设置选择机具，再进行消费");
			}
		}catch(Exception ignor){
		}
		
		// DevStatcSrvc starts 10 × 1000 = 10000 ms later, and only when the Piu flag is off.
		if(! AppContext.isPiuEnabled()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startService(new Intent(UINavi.this, DevStatcSrvc.class));
				}
			}, 10*1000);
		}

		// 启动推送服务: 连接推送服务器, 注册的账号(xun)由XMPPRegistService报给后台
		startService(new Intent(this, NotificationService.class));

		// 启动自动注册服务
		if(! AppContext.isXirEnabled()) {
			// XMPPRegistService starts after 5000 ms when the Xir flag is off. That is after
			// NotificationService, which starts at once, and before the 10 s device-status
			// service.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startService(new Intent(UINavi.this, XMPPRegistService.class));
				}
			}, 5*1000);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pushEnabled = false;
		// Turns the ME11 loading state off when leaving; onResume turns it back on only while
		// bindFlag is false.
		if(AppContext.getCurrentDevice() == DeviceType.ME11 ){
			AppContext.toggleLoading(false,  UINavi.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		pushEnabled = true;
		selectTab(AppContext.workMode);
		
		if(!AppContext.bindFlag && AppContext.getCurrentDevice() == DeviceType.ME11){
		    AppContext.toggleLoading(true, this);
		}
		
		//商户名为空或上次加载失败时重新加载
		if(TextUtils.isEmpty(AppContext.getMerchantName()) || AppContext.printFlag) {
			// Runs on every resume while the name is empty or the previous load failed.
			loadIndexInfo();
		}
	}
	
	/**
	 * An inner class, so it can start activities through UINavi.this. Its OK button closes it via
	 * the outer bindDialog field, which holds the single instance built in onCreate.
	 */
	class BindDialog extends Dialog implements android.view.View.OnClickListener {
		
		public BindDialog(Context context, int style) {
			super(context, style);
		}

		/** 事件监听器 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bind_ok:
				startActivity(new Intent(UINavi.this, IshuaFunc.class));
				// Started before dismissing; clicks on other views are ignored, so OK is the only
				// way out handled here.
				bindDialog.dismiss();
				break;

			default:
				break;
			}
		}

		/** 对话框的布局 */
		@Override
		protected void onCreate(Bundle savedInstanceStated) {
			super.onCreate(savedInstanceStated);
			setContentView(R.layout.bind_dev_alert);

			// 为按钮添加监听器
			findViewById(R.id.bind_ok).setOnClickListener(this);
			
		}
	}
}
