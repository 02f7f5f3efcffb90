/*
 * Collects the first registration page: customer name, user name, ID card number and address, and
 * three photos taken with the camera app. Tapping a photo area stores the wanted slot in picType
 * and launches the camera with a file path to write to. onActivityResult gives that path to the
 * slot and posts a handler message. The handler compresses the photo on a worker thread, and a
 * second message shows its thumbnail on the main thread. Checked values go into the shared
 * AppContext.registerInfo, which onCreate replaces and the header back button clears.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.ImageUtils;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.util.ValidateUtils;
import com.jalsafen.zyt.data.model.AccountInfo;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterStep1 extends Activity implements View.OnClickListener {

	private EditText etCustomerName;
	private EditText etUsrName;
	private EditText etIdCard;
	private EditText etIdCardAddress;
	
	private ImageView ivPositive, ivContrary, ivHolder;
	private TextView tvPositive, tvContrary, tvHolder;
	
	private String positivePicPath;
	private String contraryPicPath;
	private String holderPicPath;

	/** 当前获取照片 */
	private int picType = 2;
	
	/**
	 * Written by the compression thread and read by showPicture once the done message reaches the
	 * main thread.
	 */
	private Bitmap thumbnail = null;
	/**
	 * Set by the capture thread just before the camera starts; onActivityResult reads it to learn
	 * where the camera wrote the picture.
	 */
	private String photoPath = null;
	
	/**
	 * Static, so it is shared by every instance. It is set when a capture thread is built and
	 * cleared in onActivityResult on any result, so taps made while a capture is pending start no
	 * second camera.
	 */
	private static boolean cameraBusy = false;
	
	/**
	 * Last text NameInputWatcher accepted; an edit that breaks the pattern restores this text.
	 */
	private String lastValidName = "";
	
	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.main_head_title);
		tv.setText(R.string.regist_title_one);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.regist_step01).setOnClickListener(this);

		etCustomerName = (EditText) findViewById(R.id.input_customer_name);
		etCustomerName.addTextChangedListener(new NameInputWatcher(etCustomerName));
		etUsrName = (EditText) findViewById(R.id.input_usr_name);
		etIdCard = (EditText) findViewById(R.id.input_id_card);
		etIdCardAddress = (EditText) findViewById(R.id.input_id_card_address);

		ivPositive = (ImageView) findViewById(R.id.positive_pic_08);
		ivContrary = (ImageView) findViewById(R.id.contrary_pic_08);
		ivHolder = (ImageView) findViewById(R.id.holder_pic_08);

		tvPositive = (TextView) findViewById(R.id.positive_text_08);
		tvContrary = (TextView) findViewById(R.id.contrary_text_08);
		tvHolder = (TextView) findViewById(R.id.holder_text_08);

		findViewById(R.id.pic_positive_rg).setOnClickListener(this);
		findViewById(R.id.pic_contrary_rg).setOnClickListener(this);
		findViewById(R.id.pic_holder_rg).setOnClickListener(this);
	}
	
	/**
	 * On a worker thread, loads the current slot's photo scaled to fit 1024x768 and cuts a square
	 * thumbnail one sixth of the display height on a side (a 1920 px tall display gives 320x320).
	 * It then saves a compressed copy as "<timestamp>_c.jpg" in registPicDir and points the slot
	 * at that copy, so validateInputs takes the compressed file.
	 */
	private void compressPicture() {
		
		UiHelper.showProgress(this);
		
		new Thread() {
			@Override
			public void run() {
				int s = AppContext.getDisplayHeight() / 6;
				if (picType == 2) {
					Bitmap bmp = ImageUtils.loadScaledBitmap(positivePicPath, 1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bmp, s, s);
					String path = AppPaths.registPicDir + System.currentTimeMillis() + "_c.jpg";
					ImageUtils.compressAndSave(bmp, 50, 200, path);
					positivePicPath = path;
				} else if (picType == 3) {
					Bitmap bmp = ImageUtils.loadScaledBitmap(contraryPicPath, 1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bmp, s, s);
					String path = AppPaths.registPicDir + System.currentTimeMillis() + "_c.jpg";
					ImageUtils.compressAndSave(bmp, 50, 200, path);
					contraryPicPath = path;
				} else if (picType == 4) {
					Bitmap bmp = ImageUtils.loadScaledBitmap(holderPicPath, 1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bmp, s, s);
					String path = AppPaths.registPicDir + System.currentTimeMillis() + "_c.jpg";
					ImageUtils.compressAndSave(bmp, 50, 200, path);
					holderPicPath = path;
				}
				
				// Views may only be touched on the main thread, so the thumbnail is shown through
				// the handler.
				handler.sendEmptyMessage(38913);
			}
		}.start();
	}
	
	/**
	 * Hides the slot's placeholder text and shows the thumbnail in its image view.
	 */
	private void showPicture() {
		if (picType == 2) {
			tvPositive.setVisibility(View.INVISIBLE);
			ivPositive.setImageBitmap(thumbnail);
		} else if (picType == 3) {
			tvContrary.setVisibility(View.INVISIBLE);
			ivContrary.setImageBitmap(thumbnail);
		} else if (picType == 4) {
			tvHolder.setVisibility(View.INVISIBLE);
			ivHolder.setImageBitmap(thumbnail);
		}
	}
	
	/**
	 * Every message first dismisses the progress dialog. 38912 comes from onActivityResult and
	 * starts compression, which shows progress again; 38913 comes from the compression thread and
	 * shows the result.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 38912:
				compressPicture();
				break;
			case 38913:
				showPicture();
				break;
			}
		};
	};

	/**
	 * Checks the fields in a fixed order and stops at the first failure with a toast. Each value
	 * is copied into registerInfo as it passes, so a failed run leaves earlier fields updated.
	 * Returns true only when all fields and all three photo paths are present.
	 */
	private boolean validateInputs() {
		boolean result = false;
		//接收用户填入的信息
		//用户姓名
		AppContext.registerInfo.customerName = etCustomerName.getText().toString();
		if (TextUtils.isEmpty(AppContext.registerInfo.customerName)) {
			UiHelper.showToast(this, getString(R.string.regist_input_customer_name_hint));
		} else {
			AppContext.registerInfo.userName = etUsrName.getText().toString();		
			if (TextUtils.isEmpty(AppContext.registerInfo.userName)) {
				UiHelper.showToast(this, getString(R.string.regist_input_usr_name_hint));
			} else {
				int len = AppContext.registerInfo.userName.length();
				// The user name must be 2 to 10 characters long: "A" (1) and an 11-character name
				// are both rejected.
				if (len < 2 || len > 10) {
					UiHelper.showToast(this, getString(R.string.regist_input_store_name_rules));
				} else {
					AppContext.registerInfo.idCard = etIdCard.getText().toString();
					if (TextUtils.isEmpty(AppContext.registerInfo.idCard)) {
						UiHelper.showToast(this, getString(R.string.regist_id_card_hint));
					} else if (!ValidateUtils.isValidIdCard(AppContext.registerInfo.idCard)) {
						UiHelper.showToast(this, getString(R.string.regist_id_card_rules));
					} else {
						AppContext.registerInfo.idCardAddress = etIdCardAddress.getText().toString();
						if (TextUtils.isEmpty(AppContext.registerInfo.idCardAddress)) {
							UiHelper.showToast(this, getString(R.string.regist_id_card_address_hint));
						} else {
							AppContext.registerInfo.positivePicPath = positivePicPath;
							if (TextUtils.isEmpty(AppContext.registerInfo.positivePicPath)) {
								UiHelper.showToast(this, getString(R.string.raise_limit_pic_positive));
							} else {
								AppContext.registerInfo.contraryPicPath = contraryPicPath;
								if (TextUtils.isEmpty(AppContext.registerInfo.contraryPicPath)) {
									UiHelper.showToast(this, getString(R.string.raise_limit_pic_contrary));
								} else {
									AppContext.registerInfo.holderPicPath = holderPicPath;
									if (TextUtils.isEmpty(AppContext.registerInfo.holderPicPath)) {
										UiHelper.showToast(this, getString(R.string.raise_limit_pic_cardholder));
									} else {
										result = true;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK, such as a cancelled capture, leaves the slot path
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 38400:
				if (picType == 2) {
					positivePicPath = photoPath;
				} else if (picType == 3) {
					contraryPicPath = photoPath;
				} else if (picType == 4) {
					holderPicPath = photoPath;
				}
				handler.sendEmptyMessage(38912);
				break;
			}
		}
		cameraBusy = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// Clearing the shared info makes any screen that checks it on resume close as well.
			AppContext.registerInfo = null;
			finish();
			break;
		case R.id.pic_positive_rg:
			picType = 2;
			// picType changes even when a capture is pending, so the pending photo lands in the
			// slot chosen last.
			if (!cameraBusy)
				new CameraCaptureThread().start();
			break;
		case R.id.pic_contrary_rg:
			picType = 3;
			if (!cameraBusy)
				new CameraCaptureThread().start();
			break;
		case R.id.pic_holder_rg:
			picType = 4;
			if (!cameraBusy)
				new CameraCaptureThread().start();
			break;
		case R.id.regist_step01:
			if (validateInputs())
				startActivity(new Intent(this, RegisterStep2.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_layout_1);
		initViews();
		// Each creation starts with empty registration data; RegisterStep2 opens this screen again
		// from its back button, which resets the data.
		AppContext.registerInfo = new AccountInfo();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is swallowed, so the header back button, which clears
		// registerInfo, is the only way out.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		UiHelper.dismissProgress();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Closes this screen when the registration data has been cleared, for example by the
		// header back button of this or another instance.
		if (AppContext.registerInfo == null)
			finish();
		super.onResume();
	}
	
	private class NameInputWatcher implements TextWatcher {

		private EditText editText;
		
		/**
		 * Digits and CJK ideographs (U+4E00 to U+9FA5) only; with both anchors, find() succeeds
		 * only when the whole text matches.
		 */
		private Pattern namePattern = Pattern.compile("^[0-9\u4e00-\u9fa5]+$");
		
		public NameInputWatcher(EditText et) {
			editText = et;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (TextUtils.isEmpty(s.toString()))
				lastValidName = "";
			if (!TextUtils.isEmpty(s.toString())) {
				Matcher m = namePattern.matcher(s.toString());
				if (m.find()) {
					lastValidName = s.toString();
				} else {
					editText.setText(lastValidName);
					editText.setSelection(lastValidName.length());
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}

	private class CameraCaptureThread extends Thread {
		/**
		 * Marks the camera busy on the clicking thread, before run starts, so a quick second tap
		 * already sees the flag.
		 */
		public CameraCaptureThread() {
			cameraBusy = true;
		}

		public void run() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(Intent.EXTRA_TITLE, "TakePhoto");
			// A timestamped file in registPicDir, with its folder created if missing, is passed as
			// EXTRA_OUTPUT so the camera writes the full picture there and answers with request
			// code 38400.
			photoPath = AppPaths.registPicDir + System.currentTimeMillis() + ".jpg";
			File tempFile = new File(photoPath);
			if (!tempFile.getParentFile().exists())
				tempFile.getParentFile().mkdirs();
			intent.putExtra("mime_type", "image/jpeg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
			startActivityForResult(intent, 38400);
			cameraBusy = true;
		}
	}
}
