/*
 * Runs the recharge transaction. execute signs the request with the session keys and sends it with
 * SocketClient.sendPersistent. parseResponse decodes field 1 of a "00" reply from hex into
 * msg8583, or otherwise keeps field 1 as error text in reserve2. It follows
 * CreditCardPayBackService step for step apart from the MsgType.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestTrans;
import com.jalsafen.utils.model.response.ResponseTransBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;
import com.jalsafen.utils.iso8583.util.HexUtil;

/**
 * 
 * @ClassName: MobileRechargeService
 *
 */
public class MobileRechargeService extends Mapper<ResponseTransBean, RequestTrans>{

	@Override
	public ResponseTransBean execute(RequestTrans requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.MOBILE_RECHARGE, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.sendPersistent(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseTransBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseTransBean responseData = new ResponseTransBean();
        try {
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.MOBILE_RECHARGE, macKey, byteData);
        	if (!"00".equals(result[0])) {
        		responseData.reserve1 = result[0];
        		responseData.reserve2 = result[1];
        	} else {
        		responseData.reserve1 = result[0];
        		// Any hex decoding exception is caught below and rethrown as ResultException.
        		responseData.msg8583 = HexUtil.hexToBytes(result[1]);
        	}
		} catch (Exception e) {
			throw new ResultException("parse response data error");
		}
        return responseData;
	}

}
