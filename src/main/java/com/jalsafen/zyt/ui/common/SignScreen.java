/*
 * Captures the cardholder's signature for one order and uploads it as an ISO 8583 signature
 * message. onCreate reads the order and builds the storage key. When signFlag is 0 it uploads the
 * picture already stored; otherwise the OK button saves the pad's PNG as Base64 under that key and
 * then calls upload. upload packs and sends the message on a worker thread, and its handler either
 * returns to the order list or leaves the screen open for another try. The stored picture is the
 * state shared by saving and uploading, and it is removed only after a confirmed success.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.bean.OrderBean;
import com.jalsafen.utils.iso8583.Iso8583Packer;
import com.jalsafen.utils.iso8583.Iso8583Request;
import com.jalsafen.utils.iso8583.Iso8583Unpacker;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.ISO8583Code;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.model.request.RequestSignPic;
import com.jalsafen.utils.model.response.ResponseSignPicBean;
import com.jalsafen.utils.service.SignPicQuery;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.widget.SignPad;

import java.io.ByteArrayOutputStream;

/**
 * 电子签名：持卡人在签名板上签名，签名图片（PNG）放在 8583 签名报文的 62 域，由 SignPicQuery 连同交易时间上传。
 * 图片先以 Base64 存在 "sign_pic_" + 订单号下，上传成功后删除；signFlag 为 0（已存有签名）时直接重传。
 * extra toSignOrderInfo 为所签的订单。各刷卡器的签名界面是它的子类。
 */
public class SignScreen extends Activity implements View.OnClickListener {
	private SignPad signPad;
	private OrderBean order;
	private String picKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.sign_title);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.sign_clear).setOnClickListener(this);
		findViewById(R.id.sign_ok).setOnClickListener(this);
		signPad = (SignPad) findViewById(R.id.sign_pad);
		// The toSignOrderInfo extra must be present, because its orderNo is read on the next line
		// to build the key.
		order = (OrderBean) getIntent().getSerializableExtra("toSignOrderInfo");
		picKey = "sign_pic_" + order.orderNo;
		((TextView) findViewById(R.id.sign_amount)).setText(getString(R.string.rmb2, order.amount));
		// signFlag 0 skips drawing, and upload reads the picture saved earlier under the same key.
		if (getIntent().getIntExtra("signFlag", 1) == 0) {
			upload();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_clear:
			signPad.clear();
			break;
		case R.id.sign_ok:
			if (!signPad.isSigned()) {
				UiHelper.showToast(this, getString(R.string.sign_empty));
				break;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 does not reduce the image.
			signPad.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, out);
			// Saving before upload keeps the signature if the upload fails, and upload reads it
			// back from this key, so both steps use the same NO_WRAP Base64 form.
			AppContext.saveString(this, picKey, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
			upload();
			break;
		default:
			returnToOrders();
			break;
		}
	}

	private void upload() {
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showNetworkError(this);
			return;
		}
		UiHelper.showProgress(this);
		new Thread() {
			public void run() {
				try {
					UnionPayBean bean = new UnionPayBean();
					bean.setSystemsTraceAuditNumber(order.traceNo);
					bean.setRetrievalReferenceNumber(order.orderNo);
					bean.setCardAcceptorTerminalId(AppContext.getTerminalNumber());
					bean.setCardAcceptorId(AppContext.getStoreCode());
					bean.setMsgTypeCode("07");
					bean.setBatchNo(order.batchNo);
					// The stored Base64 is decoded back to PNG bytes and sent as hex in the
					// switching-data field.
					bean.setSwitchingData(HexUtil.bytesToHex(Base64.decode(AppContext.getConfigString(SignScreen.this,
							picKey), Base64.NO_WRAP)));
					Iso8583Request request = new Iso8583Request();
					request.setTransType(ISO8583Code.SIGN_PIC);
					request.setBean(bean);
					RequestSignPic req = new RequestSignPic();
					req.field5 = AppContext.getDeviceUid();
					req.loginKey = AppContext.getLoginKey();
					req.macKey = AppContext.getMacKey();
					req.operatorCode = AppContext.getOperatorCode();
					// Packing passes null for the MAC callback, as unpacking the reply does.
					req.setSignData(Iso8583Packer.pack(request, null), order.orderTime);
					ResponseSignPicBean resp = new SignPicQuery().execute(req);
					// Success needs both the service status reserve1 and the unpacked 8583
					// response code to be 00, and only then is the stored picture deleted.
					if ("00".equals(resp.reserve1)
							&& "00".equals(Iso8583Unpacker.unpack(resp.msg8583, null).getResponseCode())) {
						AppContext.removeString(SignScreen.this, picKey);
						HandlerUtil.sendMessage(handler, 1);
						return;
					}
				} catch (Exception e) {
					// 签名留在本地，可在订单列表中重新签名时再传
				}
				// Reached on any reply that is not 00 and on any caught exception, so a failed
				// upload still posts one message.
				HandlerUtil.sendMessage(handler, -1);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			// On failure the screen stays open and the stored picture is kept, so OK can be
			// pressed to retry.
			if (msg.what == 1) {
				UiHelper.showToast(SignScreen.this, getString(R.string.sign_upload_ok));
				returnToOrders();
			} else {
				UiHelper.showToast(SignScreen.this, getString(R.string.sign_upload_failed));
			}
		}
	};

	private void returnToOrders() {
		// firstRunFlag is set before OrderScreen starts, as TradingScreen also does.
		AppContext.firstRunFlag = true;
		startActivity(new Intent(this, OrderScreen.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToOrders();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
