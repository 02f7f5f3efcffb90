/*
 * Shows the signature image for the order number passed in the "orderNo" extra. onCreate checks
 * the network, shows progress and starts a thread that builds a RequestGetSign from AppContext
 * credentials and runs SignFetchThread. That thread reads SignImageCache first; on a miss it calls
 * GetSignService, then decodes and caches the image. It reports to the handler, where 1 shows the
 * bitmap and -1 returns to OrderScreen. The header back button and the back key also open
 * OrderScreen and finish.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.utils.model.request.RequestGetSign;
import com.jalsafen.utils.model.response.ResponseGetSignBean;
import com.jalsafen.utils.service.GetSignService;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.SignImageCache;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.widget.ZoomableImageView;

public class GetSignPic extends Activity {

	/**
	 * Written by SignFetchThread and read on the main thread when the handler gets message 1.
	 */
	private Bitmap signBitmap;
	private boolean cacheFlag;

	private TextView titleView;
	private ZoomableImageView signView;
	private String orderNo;

	/**
	 * Returns null for a null buffer; decodeByteArray also returns null when the bytes are not a
	 * decodable image.
	 */
	private Bitmap decodeSignBitmap(byte[] buf, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		if (buf != null) {
			if (opts != null) {
				bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opts);
			} else {
				bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			}
		}
		return bitmap;
	}

	private void returnToOrders() {
		startActivity(new Intent(this, OrderScreen.class));
		finish();
	}

	private class SignFetchThread extends Thread {

		private RequestGetSign request;
		private String orderNo;

		public SignFetchThread(RequestGetSign request, String orderNo) {
			this.request = request;
			this.orderNo = orderNo;
		}

		@Override
		public void run() {
			try {
				cacheFlag = false;
				SignImageCache cache = new SignImageCache(cacheFlag);
				signBitmap = cache.loadBitmap(orderNo); // bitmap
				if (null == signBitmap) {
					final ResponseGetSignBean response = new GetSignService().execute(request);// data
					if ("00".equals(response.reserve1)) {
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						signBitmap = decodeSignBitmap(response.signPic, opts);
						cache.saveBitmap(signBitmap, orderNo);
					} else if ("10".equals(response.reserve1) || "04".equals(response.reserve1)) {
						UiHelper.showToast(GetSignPic.this, getString(R.string.getsign_timeout));
						handler.sendEmptyMessageDelayed(-1, 1000);
					} else {
						UiHelper.showToast(GetSignPic.this, getString(R.string.getsign_error));
						handler.sendEmptyMessage(-1);
					}
				}
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				UiHelper.dismissProgress();
				UiHelper.showToast(GetSignPic.this, getString(R.string.getsign_error));
				handler.sendEmptyMessage(-1);
			}

		}

	}

	RequestGetSign request = null;

	/**
	 * Fills the request with the device uid, login key, mac key, operator code and order number,
	 * then starts the fetch thread. The request is also kept in the request field.
	 */
	protected void fetchSignPic(String orderNo) {
		request = new RequestGetSign();
		request.field5 = AppContext.getDeviceUid();
		request.loginKey = AppContext.getLoginKey();
		request.macKey = AppContext.getMacKey();
		request.operatorCode = AppContext.getOperatorCode();
		request.setOrderNo(orderNo);
		new SignFetchThread(request, orderNo).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getsign_layout);
		titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.getsign));
		signView = (ZoomableImageView) findViewById(R.id.signpic);
		signView.setEnabled(false);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		ImageView back = (ImageView) findViewById(R.id.main_head_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnToOrders();
			}
		});
		orderNo = getIntent().getStringExtra("orderNo");
		// Without network, or without an orderNo extra, no fetch starts and the image view stays
		// disabled.
		if (UiHelper.isNetworkAvailable(this)) {
			if (null != orderNo) {
				UiHelper.showProgress(GetSignPic.this);
				// This thread only calls fetchSignPic, which starts a second thread. Its catch
				// therefore covers building the request, not the fetch itself.
				new Thread() {
					public void run() {
						try {
							fetchSignPic(orderNo);
						} catch (Exception e) {
							UiHelper.dismissProgress();
						}
					}
				}.start();
			}
		} else {
			UiHelper.showNetworkError(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys fall through to break and report handled without calling super, so they do
		// not change the volume on this screen.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:

		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			returnToOrders();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		UiHelper.dismissProgress();
		super.onPause();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 1:
				signView.setEnabled(true);
				signView.setImageBitmap(signBitmap);
				break;
			case -1:
				signView.setEnabled(false);
				returnToOrders();
				break;
			}
		}
	};

}
