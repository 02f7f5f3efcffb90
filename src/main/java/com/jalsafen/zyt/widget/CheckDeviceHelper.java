/*
 * Drives a card reader check through a modal dialog. The reader's connect and disconnect callbacks
 * post codes to a handler, and a connect shows the dialog and reads the PIN KSN on a worker
 * thread. The KSN is then either broadcast or checked against the stored serial number, and an
 * accepted KSN leads to storing a UID built from random digits and parts of the serial number.
 * Each outcome posts another code, which updates the dialog and schedules it to close. start2 must
 * run before results can appear, and stop makes the flag-guarded cases skip the dialog.
 */
package com.jalsafen.zyt.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.BbposController;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.PinKsnCallback;
import com.jalsafen.zyt.bbpos.ConnectCallback;
import com.jalsafen.zyt.bbpos.DisconnectCallback;
import com.jalsafen.zyt.util.HandlerUtil;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

public class CheckDeviceHelper {
	private CheckDeviceDialog dialog;
	private Activity activity;
	/**
	 * Set by start2 and cleared by stop; most handler cases touch the dialog only while this is
	 * true.
	 */
	private boolean avtive=false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the helper, so codes
	 * posted from the KSN worker thread are handled on that thread.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted when building the UID fails: shows the timeout text with a fixed code, then
			// closes the dialog one second later.
			case 302:
				if(avtive){
					dialog.showError(activity.getString(R.string.check_device_timeout, "bb07"));
					// Removing any pending -100 first leaves only one delayed close queued.
					cancelTimeout();
					messageHandler.sendEmptyMessageDelayed(-100, 1000);
				}
				break;
			// The delayed close: showChecking resets the layouts and cancels the dialog.
			case -100:
				if(avtive&&dialog!=null){
					dialog.showChecking();
				}
				break;
			case -1:
				AppContext.scanFlag = false;
				if(dialog!=null){
					dialog.showChecking();
				}
				break;
			// The KSN read starts even when no dialog is active.
			case 0:
				AppContext.scanFlag = true;
				if(avtive&&dialog!=null){
					dialog.show();
				}
				if (AppContext.bbposController != null) {
					fetchPinKsn();
				}
				break;
			// msg.obj carries the reader's error code as a string for the message text.
			case -10:
				AppContext.pinpadFlag = false;
				if(avtive){
					dialog.showError(activity.getString(R.string.check_device_timeout, msg.obj));
					cancelTimeout();
					messageHandler.sendEmptyMessageDelayed(-100, 1000);
				}
				break;
			// After one second this opens the initialization activity and closes the dialog;
			// unlike the other results, it cancels no pending close.
			case 30:
				AppContext.scanFlag = true;
				if(avtive){
					dialog.showSuccess();
					messageHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(activity,InitializationBBPOS.class);
					    	activity.startActivity(intent);
					    	if(dialog!=null){
					    		dialog.showChecking();
					    	}
						}
					}, 1000);
				}
				break;
			// Reached when the KSN was broadcast, or when it matched the stored serial number
			// while isIisActive returned true.
			case 10:
				AppContext.scanFlag = true;
				if(avtive){
					dialog.showSuccess();
					cancelTimeout();
					messageHandler.sendEmptyMessageDelayed(-100, 1000);
				} 
				break;
			default:
				break;
			}
			
			
		}
	};
	public CheckDeviceHelper(Context context) {
		AppContext.bbposController = BbposController.create(context);
		AppContext.bbposController.setCallbacks(new ConnectCallback() {
			
			@Override
			public void onConnectResult(int connectResult) {
				if(connectResult==0){
					messageHandler.sendEmptyMessage(0);
				}
			}
		}, new DisconnectCallback() {
			@Override
			public void onDisconnectResult(int arg0) {
				if(arg0==0){
					messageHandler.sendEmptyMessage(-1);
				}
			}
		});
	}

	// Returns a string of distinct random digits
	private static String randomDigits(int sum) {
		// Only ten distinct digits exist, so a larger count would never finish the loop below.
		if (sum < 1 || sum > 10) {
			throw new IllegalArgumentException("cannot random " + sum
					+ " bit number");
		}

		Random random = new SecureRandom();
		if (sum == 1) {
			return String.valueOf(random.nextInt(10));
		}

		char[] rands = new char[sum];
		// Bit n marks digit n as used; after drawing 3 and 7, flag is 136, so a later 3 or 7 is
		// drawn again.
		int flag = 0;
		for (int i = 0; i < sum; i++) {
			int rand;
			do {
				rand = random.nextInt(10);
			} while ((flag & (1 << rand)) != 0);

			flag |= (1 << rand);
			rands[i] = (char) ('0' + rand);
		}

		return new String(rands);
	}

	

	/**
	 * A KSN equal to the stored non-empty serial number is accepted only while isIisActive is
	 * false. A new or different KSN clears the dic flag and is accepted. Accepting stores the KSN
	 * and builds the UID.
	 */
	private void handleKsn(String ksn) {
		boolean valid = false;
		if(!"".equals(AppContext.getSerialNumber())&&AppContext.getSerialNumber().equals(ksn)){
			if(!AppContext.isIisActive()){
				valid = true;
			}
		}else{
			AppContext.setDicFlag(activity, false);
			valid = true;
		}
		if (valid) {
			AppContext.setSerialNumber(activity, ksn);
			saveSessionKey();
		} else {
			HandlerUtil.sendMessage(messageHandler, 10);
		}
	}
	
	private void fetchPinKsn() {
		Thread getPinKsn = new Thread() {
			@Override
			public void run() {
				AppContext.bbposController.getPinKsn(new PinKsnCallback() {
					@Override
					public void onPinKsnResult(int error, Hashtable<String, String> ksn) {
						if (error == 0) {
							String keyksn = ksn.get("pinKsn") == null ? ""
									: ksn.get("pinKsn");
							// Keeps the first 12 characters, so a 20-character KSN is cut to 12; a
							// missing entry becomes empty.
							if (keyksn.length() > 12) {
								keyksn = keyksn.substring(0, 12);
							}
							// In sync mode the KSN goes to check_ok_action receivers under extra
							// g-s and is not validated.
							if(AppContext.syncFlag){
								Intent intent = new Intent();
								intent.putExtra("g-s", keyksn);
								intent.setAction("check_ok_action");
								activity.sendBroadcast(intent);
								HandlerUtil.sendMessage(messageHandler, 10);
							}else{
								handleKsn(keyksn);
							}
						} else {
							messageHandler.obtainMessage(-10, String.valueOf(error)).sendToTarget();
						}
					}
				});
			}
		};
		getPinKsn.start();
	}
	
	private void cancelTimeout() {
		messageHandler.removeMessages(-100);
	}
	
	
	/**
	 * Builds a 24-character UID: two groups of 8 random digits, then the first and last 4
	 * characters of the serial number, e.g. 12345678 + 90123456 + ABCD + WXYZ.
	 */
	private void saveSessionKey(){
		try {
			StringBuilder fullRadix = new StringBuilder();
			for (int i=0; i<2; i++) {
				fullRadix.append(randomDigits(8));
			}
			String serialNumber = AppContext.getSerialNumber();
			StringBuilder uid = fullRadix
					.append(serialNumber.substring(0, 4))
					.append(serialNumber.substring(serialNumber.length()-4, serialNumber.length()));
			AppContext.setBbposUid(activity, new String(uid));
			messageHandler.sendEmptyMessage(30);
		} catch (Exception e) {
			AppContext.setBbposUid(activity, "");
			HandlerUtil.sendMessage(messageHandler, 302);
		}
	}
	
	public void stop() {
		if(dialog!=null&&dialog.isShowing()){
			dialog.showChecking();
		}
		dialog = null;
		avtive=false;
	}
	
	
	/**
	 * Each call builds a new dialog for the given activity.
	 */
	public void start2(Activity activity) {
		this.activity = activity;
		dialog = new CheckDeviceDialog(activity,R.style.check_device_dialog);
		avtive=true;
	}

	

	private class CheckDeviceDialog extends Dialog {

		private Context context;
		private RelativeLayout checkingLayout;
		private RelativeLayout resultLayout;
		private ImageView statusImage;
		private TextView statusLabel;

		/**
		 * 构造方法
		 * 
		 * @param context
		 * @param theme
		 */
		public CheckDeviceDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}
		
		public void showSuccess() {
			// The views are assigned in onCreate, which runs on the first show, so this check also
			// keeps them from being used as null.
			if (isShowing()) {
				checkingLayout.setVisibility(View.GONE);
				resultLayout.setVisibility(View.VISIBLE);
				statusLabel.setText(R.string.check_device_success);
				statusImage.setImageResource(R.drawable.success);
			}
		}
		
		public void showError(String errorMsg) {
			if (isShowing()) {
				checkingLayout.setVisibility(View.GONE);
				resultLayout.setVisibility(View.VISIBLE);
				statusLabel.setText(errorMsg);
				statusImage.setImageResource(R.drawable.wrong);
			}
		}
		
		/**
		 * This also cancels the dialog, so the handler uses it as the close step.
		 */
		public void showChecking() {
			if (isShowing()) {
				checkingLayout.setVisibility(View.VISIBLE);
				resultLayout.setVisibility(View.GONE);
				this.cancel();
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.check_device_dialog);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 1f;
			getWindow().setAttributes(params);
			
			ImageView dialogTitle = (ImageView) findViewById(R.id.dialog_title_image);
			dialogTitle.setImageResource(R.drawable.bbpos_face);
			checkingLayout = (RelativeLayout) findViewById(R.id.checking_layout);
			resultLayout = (RelativeLayout) findViewById(R.id.checked_result_layout);
			statusImage = (ImageView) findViewById(R.id.checked_result_status);
			statusImage.setImageResource(R.drawable.app_icon);
			statusLabel = (TextView) findViewById(R.id.checked_result_label);
		}
	}
	
}
