/*
 * Shows a signature picture for one order, identified by the externalId and isElectronic extras
 * read in onCreate. loadSignPic first looks in a local image cache keyed by id plus picture type,
 * and only on a miss posts a request and decodes the returned stream. The background thread stores
 * the image in the bitmap field and then sends code 808, and the handler reads that field to
 * display it. The field must therefore be set before the message is sent. Failures arrive as code
 * 32 and leave the image view disabled.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.utils.bean.ImageBean;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.SignImageCache;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.widget.ZoomableImageView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UISignPic extends Activity implements View.OnClickListener {

	private ZoomableImageView imageView;
	private String externalId;
	private boolean electronic;
	/**
	 * Written by the loader thread and read by the handler; message 808 carries no object, so this
	 * field is the only route for the image.
	 */
	private Bitmap bitmap;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();

			switch (msg.what) {
			case 808:
				// signature picture ready
				imageView.setEnabled(true);
				imageView.setImageBitmap(bitmap);
				break;

			case 32:
				// request failed
				imageView.setEnabled(false);
				ApiException exception = (ApiException) msg.obj;
				// Code 809 goes to session-expiry handling, and this includes the waitForSync
				// replies built in loadSignPic; other codes try UiHelper.handleApiError, then fall
				// back to a toast.
				if (exception.getCode() == 809) {
					HandlerUtil.handleSessionExpired(UISignPic.this, exception);
				} else if (!UiHelper.handleApiError(UISignPic.this, exception)) {
					UiHelper.showToast(UISignPic.this, exception.getMessage());
				}
				break;
			}
		}
	};

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.ep_sign_pic_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		imageView = (ZoomableImageView) findViewById(R.id.sign_pic_001);
		// Stays disabled until a picture is shown, and the failure branch disables it again.
		imageView.setEnabled(false);
	}

	private void loadSignPic() {
		UiHelper.showProgress(this);

		new Thread() {
			@Override
			public void run() {
				try {

					SignImageCache cache = new SignImageCache(false);
					String picType = "";
					if (electronic) {
						picType = "ELC";
					} else {
						picType = "PAPER";
					}
					// The cache key is the id followed by the type; for example, externalId "A1"
					// for an electronic picture gives "A1ELC", so the paper and electronic
					// pictures of one order are stored apart.
					bitmap = cache.loadBitmap(externalId + picType);

					if (null == bitmap) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("externalId", externalId);
						params.put("signPicType", picType);

						InputStream resp = HttpClient.postForStream(params,
								AppContext.getLoginToken(),
								"http://app.example/customerapp/order/getsignpic");
						ImageBean imageBean = ResponseParser.loadImage(resp);

						// Reply cases: no name and no image give code 33; name "succ" with an
						// image is cached and shown; "succ" without an image gives 33;
						// "waitForSync" or any other name gives 809 with message "waitForSync".
						if (imageBean.name == null && imageBean.bitmap == null) {
							HandlerUtil.sendMessage(handler, 32,
									new ApiException(33));
						} else if ("waitForSync".equals(imageBean.name)) {
							HandlerUtil.sendMessage(
									handler,
									32,
									new ApiException(809,
											"waitForSync"));
						} else if ("succ".equals(imageBean.name)) {
							if ("succ".equals(imageBean.name)
									&& imageBean.bitmap != null) {
								bitmap = imageBean.bitmap;
								// Saved under the same key used for the lookup above, so the next
								// open of this picture skips the request.
								cache.saveBitmap(bitmap, externalId + picType);
								HandlerUtil.sendMessage(handler, 808);
							} else {
								HandlerUtil
										.sendMessage(handler, 32,
												new ApiException(33));
							}
						} else {
							HandlerUtil.sendMessage(
									handler,
									32,
									new ApiException(809,
											"waitForSync"));
						}
					} else {
						HandlerUtil.sendMessage(handler, 808);
					}
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					ApiException exception = new ApiException(35);
					HandlerUtil.sendMessage(handler, 32, exception);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_pic_layout);
		initViews();
		Intent intent = getIntent();
		// Both extras must be read before loadSignPic, whose thread builds the cache key and the
		// request from them.
		externalId = intent.getStringExtra("externalId");
		electronic = intent.getBooleanExtra("isElectronic", false);

		loadSignPic();
	}
}
