/*
 * Lets the user pick a card-reader model from the names passed in the "deviceTypes" extra.
 * applyChosenDevice closes any connected reader and switches AppContext to the chosen type. When
 * the "needInitDev" extra is true or absent, it also clears stored terminal data and opens that
 * model's initialization screen. The chosen name is kept in selectedDevice, which starts as
 * "NULL", and is returned to the caller under "chooseDev" with result code 807631. Rows are picked
 * by item clicks, and the confirm button, the header back button and the Back key all lead to
 * applyChosenDevice.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.newland.controller.Listener.CloseDeviceListener;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.centerm.InitializationCenterm;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.me11.ME11Knows;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;

/** class:ChoseDevice 选择操作设备 */
public class ChoseDevice extends Activity implements View.OnClickListener {

											/**设备列表*/
	private ListView deviceList;
											/**设备名称*/
	private CharSequence selectedDevice = "NULL";
											/**是否初始化设备标识*/
	private boolean needInitDevice = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_device_layout);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.choose_this_device).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.chose_divice_title);
		Intent intnt = getIntent();
		// The array order defines the list positions, and DeviceAdapter.getCount reads its length
		// directly, so the extra must be present.
		final CharSequence[] deviceTypes = intnt.getCharSequenceArrayExtra("deviceTypes");
		needInitDevice = intnt.getBooleanExtra("needInitDev", true);
		
		deviceList = (ListView) ChoseDevice.this.findViewById(R.id.choose_device_lv);
		final TextView view = new TextView(this);
		view.setTextColor(getResources().getColor(R.color.light_gray));
		view.setTextSize(18);
		view.setText(R.string.chose_divice_tips);
		view.setGravity(Gravity.CENTER);
		// The footer is a plain TextView, and the item click listener relies on that type to tell
		// it apart from the inflated device rows.
		deviceList.addFooterView(view);
		DeviceAdapter adapter = new DeviceAdapter(this, deviceTypes);
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks on the footer hint are ignored, and selectedDevice keeps its previous
				// value.
				if (!(view instanceof TextView)) {
					// Hides the check mark on every visible row before showing it on the clicked
					// one, so only one row appears chosen.
					for (int i = 0; i < deviceList.getChildCount(); i++) {
						ImageView imgView = (ImageView) deviceList.getChildAt(i).findViewById(
								R.id.device_choose_img);
						if (imgView != null) {
							imgView.setVisibility(View.INVISIBLE);
						}
					}
					((ImageView) view.findViewById(R.id.device_choose_img)).setVisibility(View.VISIBLE);
					// Rows come before the footer, so a row's position indexes deviceTypes
					// directly.
					selectedDevice = deviceTypes[position];
					// For ME11 with a master key set, the usage notes screen opens on top, and the
					// selection stays made.
					if("ME11".equals(selectedDevice) &&AppContext.isMasterKeySet()){	
						startActivity(new Intent(ChoseDevice.this,
								ME11Knows.class));//ME11使用须知
					}
				}
			}
		});
	}

	class DeviceAdapter extends BaseAdapter {

									/**设备列表*/
		private CharSequence[] deviceTypes;
									/**行适配器*/
		private LayoutInflater inflater;

		/**
		 * DeviceAdapter 构造函数 
		 * @param context
		 * @param types_
		 */
		public DeviceAdapter(Context context, CharSequence[] types_) {
			deviceTypes = types_;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return deviceTypes.length;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end map to the last entry: with three types, position 3 returns
			// deviceTypes[2].
			return position < deviceTypes.length ? deviceTypes[position] : deviceTypes[deviceTypes.length - 1];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is made on each call, but it is replaced by the stored tag when
			// convertView is recycled.
			DeviceViewHolder holder = new DeviceViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.device_list_item, null);
				holder.faceImage = (ImageView) convertView.findViewById(R.id.device_img);
				holder.chosenImage = (ImageView) convertView.findViewById(R.id.device_choose_img);
				holder.nameText = (TextView) convertView.findViewById(R.id.device_choose_name);
				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}
			// A name outside the six listed leaves the row with whatever image and text the layout
			// or recycled view already had.
			if (deviceTypes != null && position < deviceTypes.length) {
				if ("M35".equals(deviceTypes[position])) {
					holder.faceImage.setImageResource(R.drawable.m35_face);
					holder.nameText.setText("M35");
				} else if ("ME11".equals(deviceTypes[position])) {
					holder.faceImage.setImageResource(R.drawable.me11_face);
					holder.nameText.setText("ME11");
				} else if ("C821".equals(deviceTypes[position])) {
					holder.faceImage.setImageResource(R.drawable.c821_face);
					holder.nameText.setText("C821");
				} else if ("ME30".equals(deviceTypes[position])) {
					holder.faceImage.setImageResource(R.drawable.me30_face);
					holder.nameText.setText("ME30");
				} else if ("M1210".equals(deviceTypes[position])) {
					holder.faceImage.setImageResource(R.drawable.bbpos_face);
					holder.nameText.setText("M1210");
				} else if ("M188".equals(deviceTypes[position])) {
					holder.faceImage.setImageResource(R.drawable.m188_face);
					holder.nameText.setText("M188");
				}
			}
			return convertView;
		}

		class DeviceViewHolder {
								/**头像*/
			ImageView faceImage;
								/**选定*/
			ImageView chosenImage;
								/**名称*/
			TextView nameText;
		}
	}

	/**
	 * applyChosenDevice 操作设备
	 */
	private void applyChosenDevice() {
		// With no selection, "NULL" is returned under chooseDev and the screen finishes without
		// touching any device.
		if ("NULL".equals(selectedDevice)) {
			Intent intent = getIntent();
			intent.putExtra("chooseDev", selectedDevice);
			setResult(807631, intent);
			this.finish();
		} else {
			//M35解绑
			if (AppContext.getCurrentDevice() == DeviceType.M35 && UiHelper.isDeviceConnected(DeviceType.M35)) {
				AppContext.landiController.a(new com.landicorp.b.a.a_2.q() {
					@Override
					public void a() {
					}
				});
			} else if (AppContext.getCurrentDevice() == DeviceType.C821 && UiHelper.isDeviceConnected(DeviceType.C821)) {
				AppContext.centermController.close();
			} else if (AppContext.getCurrentDevice() == DeviceType.ME30 && UiHelper.isDeviceConnected(DeviceType.ME30)) {
				AppContext.newLandBtController.closeDevice(new CloseDeviceListener() {
					
					@Override
					public void result(int arg0) {
					}
				});
			} else if(AppContext.getCurrentDevice() == DeviceType.M188 && AppContext.bbposBtController != null && !"M188".equals(selectedDevice)){
				AppContext.bbposBtController.close();
			}
			
			if ("M35".equals(selectedDevice)) {
				AppContext.switchDevice(this, DeviceType.M35);
			} else if("ME11".equals(selectedDevice)){
				AppContext.progressWidget = null;
				AppContext.switchDevice(this, DeviceType.ME11);
			} else if("C821".equals(selectedDevice)){
				AppContext.switchDevice(this, DeviceType.C821);
			} else if("ME30".equals(selectedDevice)){
				AppContext.switchDevice(this, DeviceType.ME30);
			} else if("M1210".equals(selectedDevice)) {
				AppContext.loadingWidget = null;
				AppContext.switchDevice(this, DeviceType.M1210);
			} else if("M188".equals(selectedDevice)) {
				AppContext.switchDevice(this, DeviceType.M188);
			} else if (!"NULL".equals(selectedDevice)){
				UiHelper.showToast(this, "unknown device:"+selectedDevice);
			}
			
			// The stored flags, terminal number, store code and serial number are cleared for any
			// selection before that model's initialization screen opens. An unknown name clears
			// them too, but opens no screen.
			if (needInitDevice) {
				AppContext.setIuasFlag(this, false);
				AppContext.setIisFlag(this, false);
				AppContext.scanFlag=false;
				AppContext.cardReaderFlag = false;
				AppContext.setTerminalNumber(this, "");
				AppContext.setStoreCode(this, "");
				AppContext.setSerialNumber(this, "");
				if ("M35".equals(selectedDevice)) {
					startActivity(new Intent(this, InitializationLandi.class));
				} else if ("ME11".equals(selectedDevice)) {
					startActivity(new Intent(this, InitializationME11.class));
				} else if("C821".equals(selectedDevice)){
					startActivity(new Intent(this, InitializationCenterm.class));
				} else if("ME30".equals(selectedDevice)){
					startActivity(new Intent(this, InitializationNewLand.class));//初始化新大陆蓝牙设备
				} else if ("M1210".equals(selectedDevice)) {
					startActivity(new Intent(this, InitializationBBPOS.class));
				} else if("M188".equals(selectedDevice)) {
					startActivity(new Intent(this, InitializationBBPOS_BT.class));
				}
			}
			
			// The result is set after the initialization screen has been started.
			// clearM188DeviceInfo runs for every non-"NULL" selection, M188 included.
			Intent intent = getIntent();
			intent.putExtra("chooseDev", selectedDevice);
			setResult(807631, intent);
			AppContext.clearM188DeviceInfo(this);
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// The header back button applies the current selection just as confirm does. With
			// nothing picked, it returns "NULL".
			applyChosenDevice();
			this.finish();
			break;
		case R.id.choose_this_device:
			// isEmpty also covers null, so confirm needs a real selection before anything is
			// applied.
			if(TextUtils.isEmpty(selectedDevice) || "NULL".equals(selectedDevice)){
				UiHelper.showToast(this, getString(R.string.chose_divice_title));
			} else {
				applyChosenDevice();
				this.finish();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back applies the selection and returns true, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			applyChosenDevice();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		// Only ME11 and M1210 trigger an AppContext toggle call on pause, and other device types
		// pass straight to super.
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleLoading(true, this);
		} else if (AppContext.getCurrentDevice()==DeviceType.M1210) {
			AppContext.toggleProgress(true, this);
		}
		super.onPause();
	}
}
