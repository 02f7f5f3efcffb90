/*
 * Collects three ID photos and uploads them with the operator's credentials. Tapping a photo view
 * records its index and launches the camera to a new file. onActivityResult stores that path and
 * shows a thumbnail. submit checks that all three are present before a worker thread sends a
 * multipart request. The handler toasts the result text and closes the screen only on message 1.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.utils.net.http.HttpRequest;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提升限额申请：拍身份证正面、反面、手持身份证三张照片（存于 AppPaths.raiseLimitPicDir），
 * 与 operatorCode、loginKey、phoneMAC 一起提交（mes/rlc/ap）。whichStep 为 101 时先显示上次未通过的原因
 * reason，为 100 时直接申请（见 IshuaFunc.handleResult）。
 */
public class RaiseLimitRequest extends Activity implements View.OnClickListener {

	/**
	 * The indexes of these arrays line up: view i, its missing-photo tip and its upload field name
	 * all belong to picture i.
	 */
	private static final int[] PIC_VIEWS = { R.id.rl_pic_positive, R.id.rl_pic_contrary, R.id.rl_pic_holder };
	private static final int[] PIC_TIPS = { R.string.raise_limit_pic_positive, R.string.raise_limit_pic_contrary,
			R.string.raise_limit_pic_cardholder };
	/** 文件参数名，同注册时的三张身份证照片 */
	private static final String[] PIC_PARAMS = { "IDF", "IDB", "IDH" };

	/**
	 * A null slot means that picture has not been taken yet.
	 */
	private String[] picPaths = new String[3];
	/**
	 * Which slot the pending camera result fills. photoPath is that result's file.
	 */
	private int picIndex;
	private String photoPath;

	// 1 提交成功，关闭界面；0 失败。obj 为提示文字
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			UiHelper.showToast(RaiseLimitRequest.this, (String) msg.obj);
			if (msg.what == 1) {
				finish();
			}
		}
	};

	private void submit() {
		for (int i = 0; i < picPaths.length; i++) {
			// The first missing picture, in view order, decides which tip is shown. For example,
			// with only the front taken, the back-side tip appears.
			if (picPaths[i] == null) {
				UiHelper.showToast(this, getString(PIC_TIPS[i]));
				return;
			}
		}
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showNetworkError(this);
			return;
		}
		UiHelper.showProgress(this);
		new Thread() {
			public void run() {
				try {
					HttpRequest request = new HttpRequest("https://app.payments.example/mes/rlc/ap", "android");
					List<HttpRequest.RequestParam> param = new ArrayList<HttpRequest.RequestParam>();
					param.add(request.new RequestParam("operatorCode", AppContext.getOperatorCode()));
					param.add(request.new RequestParam("loginKey", AppContext.getLoginKey()));
					param.add(request.new RequestParam("phoneMAC", AppContext.getDeviceUid()));
					request.setFormParams(param);
					Map<String, String> files = new HashMap<String, String>();
					for (int i = 0; i < picPaths.length; i++) {
						files.put(PIC_PARAMS[i], picPaths[i]);
					}
					request.setFileParams(files);
					HttpRequest.HttpResponse response = request.execute();
					// HTTP 200 with body 00 is success, and 200 with E0 maps to the phone MAC
					// error. 504 maps to a network error. Everything else, including thrown
					// exceptions, gives the server error.
					if (HttpURLConnection.HTTP_OK == response.statusCode && "00".equals(response.body)) {
						HandlerUtil.sendMessage(handler, 1, getString(R.string.raise_limit_sent));
					} else if (HttpURLConnection.HTTP_OK == response.statusCode && "E0".equals(response.body)) {
						HandlerUtil.sendMessage(handler, 0, getString(R.string.error_phone_mac));
					} else if (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.statusCode) {
						HandlerUtil.sendMessage(handler, 0, getString(R.string.error_net));
					} else {
						HandlerUtil.sendMessage(handler, 0, getString(R.string.error_final_server));
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 0, getString(R.string.error_final_server));
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		} else if (v.getId() == R.id.rl_submit_bt) {
			submit();
		} else {
			// If no id matches, picIndex keeps its previous value.
			for (int i = 0; i < PIC_VIEWS.length; i++) {
				if (PIC_VIEWS[i] == v.getId()) {
					picIndex = i;
				}
			}
			// A timestamp name gives each shot its own file, so retaking one picture does not
			// overwrite another.
			photoPath = AppPaths.raiseLimitPicDir + System.currentTimeMillis() + ".jpg";
			File file = new File(photoPath);
			// Creates the parent folder before the camera is asked to write the photo there.
			file.getParentFile().mkdirs();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, 38400);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 38400 && resultCode == RESULT_OK) {
			// Only a RESULT_OK capture fills the slot. A cancelled shot keeps the earlier photo,
			// if any.
			picPaths[picIndex] = photoPath;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of each dimension, so a 4000×3000 photo becomes a 500×375
			// thumbnail.
			options.inSampleSize = 8;
			((ImageView) findViewById(PIC_VIEWS[picIndex])).setImageBitmap(BitmapFactory.decodeFile(photoPath, options));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raise_limit_request_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.raise_limit_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.rl_submit_bt).setOnClickListener(this);
		for (int id : PIC_VIEWS) {
			findViewById(id).setOnClickListener(this);
		}
		// The default of 100 means a plain request. Only 101 shows the text from the reason extra.
		if (getIntent().getIntExtra("whichStep", 100) == 101) {
			TextView reason = (TextView) findViewById(R.id.rl_reason_tv);
			reason.setVisibility(View.VISIBLE);
			reason.setText(getString(R.string.raise_limit_reason, getIntent().getStringExtra("reason")));
		}
	}

	@Override
	protected void onPause() {
		UiHelper.dismissProgress();
		super.onPause();
	}
}
