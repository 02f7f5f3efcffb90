/*
 * Builds a tool menu from app-wide settings in AppContext and sends each tapped entry, by its item
 * type, to a device-specific initialization or key-test screen, device binding, device selection,
 * or a limit-raise check. The check posts a form request on a worker thread and reports back
 * through the handler with a message code: 1 carries the response body, 2 means a server fault and
 * 3 a gateway timeout. handleResult then turns the body's code into a result screen or a toast.
 * onResume and onPause switch AppContext's loading and progress indicators for the current device
 * type.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.utils.net.http.HttpRequest;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.core.model.MenuItem;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.adptr.list.FuncListAdapter;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.centerm.InitializationCenterm;
import com.jalsafen.zyt.centerm.KeyTestCenterm;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.KeyTestLandi;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.me11.KeyTestME11;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;
import com.jalsafen.zyt.ui.newland.KeyTestNewLand;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 盈刷工具页
 * 
 */
public class IshuaFunc extends Activity implements View.OnClickListener {

	private ListView listView = null;
	private FuncListAdapter adapter;
	/**
	 * 提升限额结果
	 */
	private Handler handler = new Handler() {
		// The handler is created with the activity on the main thread, so this runs there and may
		// touch the UI. The progress dialog is dismissed first for every code, including unknown
		// ones.
		public void handleMessage(android.os.Message msg) {
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 1:
				// 请求成功
				handleResult((String) msg.obj);
				break;
			case 2:
				// 服务器错误
				UiHelper.showToast(IshuaFunc.this, getString(R.string.error_final_server));

				break;
			case 3:
				// 网络不好
				UiHelper.showToast(IshuaFunc.this, getString(R.string.error_net));
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 负责处理业务逻辑
	 * 
	 * @param result
	 */
	private void handleResult(String result) {
		// Most codes are matched exactly, but the "02" branch uses contains and expects
		// "02:reason". For example, "02:xyz" splits into ["02", "xyz"] and opens the request
		// screen with whichStep 101 and reason "xyz". A null result skips every branch and ends in
		// the final else.
		if ("00".equals(result)) {
			/*
			 * 设备档次信息无变化,已具备提额条件
			 */
			Intent intent = new Intent(IshuaFunc.this, RaiseLimitResult.class);
			intent.putExtra("progress", 201);
			startActivity(intent);
		} else if ("01".equals(result)) {
			/*
			 * 设备档次信息无变化,但未达提额门槛
			 */
			Intent intent = new Intent(IshuaFunc.this, RaiseLimitResult.class);
			intent.putExtra("progress", 200);
			startActivity(intent);
		} else if (result != null && result.contains("02")) {
			/*
			 * 设备档次信息变化,未达具备提额条件
			 */
			Intent intent = new Intent(IshuaFunc.this, RaiseLimitRequest.class);
			// A plain "02" with no colon gives a one-element array, so it falls to the
			// server-error toast instead of starting the screen.
			String[] results_02 = result.split(":");
			if (results_02 != null && results_02.length > 1) {
				intent.putExtra("whichStep", 101);
				intent.putExtra("reason", results_02[1]);
				startActivity(intent);
			} else {
				UiHelper.showToast(IshuaFunc.this, getString(R.string.error_final_server));
			}

		} else if ("03".equals(result)) {
			/*
			 * 设备档次信息变化,具备提额条件
			 */
			Intent intent = new Intent(IshuaFunc.this, RaiseLimitRequest.class);
			intent.putExtra("whichStep", 100);
			startActivity(intent);
		} else if ("E0".equals(result)) {
			UiHelper.showToast(IshuaFunc.this, getString(R.string.error_phone_mac));
		} else if ("E2".equals(result)) {
			UiHelper.showToast(IshuaFunc.this, getString(R.string.raise_limit_not_complete));
		} else {
			// Any body not matched above, including null, is reported as a server error.
			UiHelper.showToast(IshuaFunc.this, getString(R.string.error_final_server));
		}
	}

	/**
	 * The second arguments 1 to 5 are the same values the click listener switches on. The list is
	 * built once, in onCreate.
	 */
	public List<MenuItem> getMenuItems() {
		List<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem m_bind_device = new MenuItem(3, 1, R.string.ishua_func_title1);
		String condition = AppContext.getMccCode();
		MenuItem m_raiseLimit = null;
		// The raise-limit entry appears only when the MCC code equals "9998" and the DB flag is
		// off.
		if ("9998".equals(condition) && !AppContext.isDbEnabled())
			m_raiseLimit = new MenuItem(7, 2, R.string.ishua_func_title2);
		MenuItem m_key_download = new MenuItem(10, 5, R.string.ishua_func_title4);
		items.add(m_bind_device);
		if (m_raiseLimit != null)
			items.add(m_raiseLimit);
		// This reuses the raise-limit condition, so entries 2 and 3 always appear together or not
		// at all.
		if (m_raiseLimit != null)
			items.add(new MenuItem(7, 3, R.string.ishua_func_title3));
		// The entry of type 4 needs both the DB flag and the IIS flag to be set.
		if (AppContext.isDbEnabled() && AppContext.isIisActive())
			items.add(new MenuItem(3, 4, R.string.ishua_func_title5));
		// The device-choice entry is added only when the comma-separated type list has at least
		// two parts. "A,B" gives 2 and shows it; "A" gives 1 and hides it.
		if (AppContext.getDeviceTypes().split(",").length > 1)
			items.add(m_key_download);

		return items;
	}

	/**
	 * 提升限额
	 */
	public void checkRaiseLimit() {
		// When the network is unavailable, no thread is started and no progress dialog is shown.
		if (!UiHelper.isNetworkAvailable(IshuaFunc.this)) {
			UiHelper.showNetworkError(IshuaFunc.this);
		} else {
			UiHelper.showProgress(IshuaFunc.this);
			// Android does not allow network I/O on the main thread, so the request runs here and
			// returns its results to the handler as messages.
			new Thread() {
				public void run() {
					HttpRequest request = new HttpRequest("https://app.payments.example/mes/rlc/as", "android");
					List<HttpRequest.RequestParam> param = new ArrayList<HttpRequest.RequestParam>();
					param.add(request.new RequestParam("operatorCode", AppContext.getOperatorCode()));
					param.add(request.new RequestParam("loginKey", AppContext.getLoginKey()));
					param.add(request.new RequestParam("phoneMAC", AppContext.getDeviceUid()));
					request.setFormParams(param);
					HttpRequest.HttpResponse response = request.execute();
					// An HTTP 200 still counts as a server error when the body is null or contains
					// "html". Only other bodies go to handleResult.
					if (HttpURLConnection.HTTP_OK == response.statusCode) {
						if (response.body == null) {
							handler.sendEmptyMessage(2);
						} else if (response.body.contains("html")) {
							handler.sendEmptyMessage(2);
						} else {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = response.body;

							handler.sendMessage(msg);
						}
					} else if (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.statusCode) {
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(2);
					}
				};
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ishua_layout);

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_ishua_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list1);

		listView.setOnItemClickListener(new ItemClickListener());

		adapter = new FuncListAdapter(this);

		// Menu entries are computed once, so later AppContext changes appear only when the
		// activity is created again.
		adapter.setItems(getMenuItems());

		listView.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		// This mirrors onResume: ME11 turns its loading indicator off and M1210 turns its progress
		// indicator off.
		UiHelper.dismissProgress();
		super.onPause();

		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleLoading(false, this);
		} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
			AppContext.toggleProgress(false, this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// For ME11 and M1210, the other indicator is cleared before switching to the device and
		// the device's own indicator is enabled. Other device types are left alone.
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleProgress(false, this);
			AppContext.switchDevice(this, DeviceType.ME11);
			AppContext.toggleLoading(true, this);
		} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
			AppContext.toggleLoading(false, this);
			AppContext.switchDevice(this, DeviceType.M1210);
			AppContext.toggleProgress(true, this);
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The item type comes from the holder stored as the row view's tag, not from position.
			FuncListAdapter.FuncItemHolder mHolder = (FuncListAdapter.FuncItemHolder) view.getTag();

			switch (mHolder.itemType) {
			case 1:
				// 初始化设备
				if (!AppContext.isDbEnabled()) {
					UiHelper.showToast(IshuaFunc.this, getString(R.string.bind_one_device_tip));
					break;
				}
				if (AppContext.getCurrentDevice() == DeviceType.ME11) {
					// ME11 and M1210 also need scanFlag set. Otherwise only a connect-device toast
					// is shown.
					if (AppContext.scanFlag) {
						startActivity(new Intent(IshuaFunc.this, InitializationME11.class));
					} else {
						UiHelper.showToast(IshuaFunc.this, getString(R.string.connect_device_tips));
					}
				} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
					startActivity(new Intent(IshuaFunc.this, InitializationLandi.class));
				} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
					startActivity(new Intent(IshuaFunc.this, InitializationCenterm.class));
				} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
					startActivity(new Intent(IshuaFunc.this, InitializationNewLand.class));
				} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
					if (AppContext.scanFlag) {
						startActivity(new Intent(IshuaFunc.this, InitializationBBPOS.class));
					} else {
						UiHelper.showToast(IshuaFunc.this, getString(R.string.connect_device_tips));
					}
				} else if (AppContext.getCurrentDevice() == DeviceType.M188) {
					startActivity(new Intent(IshuaFunc.this, InitializationBBPOS_BT.class));
				}

				break;
			case 2:
				// 绑定新设备
				startActivity(new Intent(IshuaFunc.this, BindDevice.class));
				// This screen closes after binding starts.
				IshuaFunc.this.finish();
				break;
			case 3:
				// 提升限额
				checkRaiseLimit();
				break;
			case 4:

				// Only M35, C821, ME30 and ME11 open a key-test screen. Any other device type does
				// nothing.
				if (AppContext.getCurrentDevice() == DeviceType.M35) {
					startActivity(new Intent(IshuaFunc.this, KeyTestLandi.class));
				} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
					startActivity(new Intent(IshuaFunc.this, KeyTestCenterm.class));
				} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
					startActivity(new Intent(IshuaFunc.this, KeyTestNewLand.class));
				} else if (AppContext.getCurrentDevice() == DeviceType.ME11) {
					startActivity(new Intent(IshuaFunc.this, KeyTestME11.class));
				} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
				}
				break;
			case 5:
				// 选择设备
				String[] canUpdate = AppContext.getDeviceTypes().split(",");
				Intent intent = new Intent(IshuaFunc.this, ChoseDevice.class);
				// The cast selects the CharSequence[] overload of putExtra. A String[] is a valid
				// CharSequence[] because Java arrays are covariant.
				intent.putExtra("deviceTypes", (CharSequence[]) canUpdate);
				startActivity(intent);
				break;
			default:
				break;
			}

		}
	}
}
