/*
 * Checks a login password. execute builds a CHECK_LOGIN_PWD message signed with the session
 * macKey, sends it over SocketClient.send, and passes the reply to parseResponse. The outcome is
 * only a code: reserve1 gets field 0 in every case, and reserve2 gets field 1 only when the code
 * is not "00". A success reply can therefore hold a single field.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestCheckLoginPwd;
import com.jalsafen.utils.model.response.ResponseBindDeviceBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;

/**
 * 
 * @ClassName: CheckLoginPwdService
 *
 */
public class CheckLoginPwdService extends Mapper<ResponseBindDeviceBean, RequestCheckLoginPwd>{

	@Override
	public ResponseBindDeviceBean execute(RequestCheckLoginPwd requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.CHECK_LOGIN_PWD, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseBindDeviceBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseBindDeviceBean responseData = new ResponseBindDeviceBean();
        try {
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.CHECK_LOGIN_PWD, macKey, byteData);
        	if (!"00".equals(result[0])) {
        		responseData.reserve1 = result[0];
        		responseData.reserve2 = result[1];
        	} else {
        		responseData.reserve1 = result[0];
        	}
		} catch (Exception e) {
			// Any split or indexing error is rethrown as ResultException with a fixed message, and
			// the cause is dropped.
			throw new ResultException("parse response data error");
		}
        return responseData;
	}

}
