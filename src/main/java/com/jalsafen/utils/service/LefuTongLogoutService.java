/*
 * Ends a session. execute sends a signed LEFU_TONG_LOGOUT request with the session keys, and
 * parseResponse records only the result code. The reply is still verified and split with the
 * session macKey, and any failure there becomes ResultException.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestTerminalCode;
import com.jalsafen.utils.model.response.ResponseLogoutBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;

/**
 * 
 * @ClassName: LefuTongLogoutService
 *
 */
public class LefuTongLogoutService extends Mapper<ResponseLogoutBean, RequestTerminalCode>{

	@Override
	public ResponseLogoutBean execute(RequestTerminalCode requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.LEFU_TONG_LOGOUT, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseLogoutBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseLogoutBean responseData = new ResponseLogoutBean();
        try {
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.LEFU_TONG_LOGOUT, macKey, byteData);
    		// Field 0 is kept whatever its value, and no error text goes to reserve2, so callers
    		// see only the code.
    		responseData.reserve1 = result[0];
		} catch (Exception e) {
			throw new ResultException("parse response data error");
		}
        return responseData;
	}

}
