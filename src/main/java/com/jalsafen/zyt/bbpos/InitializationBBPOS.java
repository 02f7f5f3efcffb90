/*
 * Sets up the M1210 reader within the shared InitializationScreen flow. readSerial reads the
 * reader's PIN KSN and passes a shortened serial to onSerial. work sends the session values and
 * device uid to the backend. It stores the returned posCati and shopNo in the inherited
 * terminalCode and shopCode fields, then calls onDone.
 */
package com.jalsafen.zyt.bbpos;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.bean.BbposInitResult;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.InitializationScreen;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * M1210 刷卡器初始化：同 InitializationBBPOS_BT，由后台分配终端号和商户号。
 */
public class InitializationBBPOS extends InitializationScreen {

	@Override
	protected DeviceType deviceType() {
		return DeviceType.M1210;
	}

	@Override
	protected int face() {
		return R.drawable.bbpos_face;
	}

	@Override
	protected Class<?> searchScreen() {
		return null;
	}

	@Override
	protected void readSerial() {
		AppContext.bbposController.getPinKsn(new PinKsnCallback() {
			@Override
			public void onPinKsnResult(int error, Hashtable<String, String> ksn) {
				String sn = ksn.get("pinKsn");
				// A 20-character KSN gives its first 12 characters as the serial; null, or any
				// value of 12 characters or fewer, is passed on unchanged.
				onSerial(sn == null || sn.length() <= 12 ? sn : sn.substring(0, 12));
			}
		});
	}

	@Override
	protected void work() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", AppContext.getSerialNumber());
			params.put("c", AppContext.getCustomerNo());
			params.put("oc", AppContext.getOperatorCode());
			params.put("pm", AppContext.getDeviceUid());
			params.put("lk", AppContext.getLoginKey());
			BbposInitResult result = ResponseParser.parsePosCatiShopResult(HttpClient.post(params, "",
					"http://app.pay.example/mes/bb/si"));
			terminalCode = result.posCati;
			shopCode = result.shopNo;
			onDone("00".equals(result.terminalId) ? null : getString(R.string.init_failed, result.merchantId));
		} catch (ApiException e) {
			onDone(getString(R.string.init_failed, e.getMessage()));
		}
	}
}
