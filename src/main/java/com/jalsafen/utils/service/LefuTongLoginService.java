/*
 * Performs the login, the one service that works without an existing session. execute makes a
 * fresh MAC key for this single call and sends the time string in the last argument of
 * MessageBuilder.build. parseResponse verifies the reply with that same key using
 * MSG_MAC_TYPE_UNLOGIN. On "00", it builds the whole response bean from the JSON in field 1.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestUserLogin;
import com.jalsafen.utils.model.response.ResponseLefuTongLoginBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.JsonParser;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.Md5Util;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;

/**
 * 
 * @ClassName: LefuTongLoginService
 *
 */
public class LefuTongLoginService extends Mapper<ResponseLefuTongLoginBean, RequestUserLogin>{

	@Override
	public ResponseLefuTongLoginBean execute(RequestUserLogin requestData) throws Exception {
		// before login the MAC key is derived from the current time, which is sent along
		String mk = String.valueOf(System.currentTimeMillis());
		// The key exists only inside this call and is handed straight to parseResponse, so each
		// reply is checked against the key made for its own request.
		String macKey = Md5Util.md5Hex(mk);
		// operatorCode and loginKey are null because there is no session yet; mk goes in the last
		// slot, which the other services leave null.
		byte[] sendMessage = MessageBuilder.build(MsgType.LEFU_TONG_LOGIN, null, null, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_UNLOGIN, macKey, mk);
	    byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(macKey, responseData);
	}

	@Override
	protected ResponseLefuTongLoginBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseLefuTongLoginBean responseData = new ResponseLefuTongLoginBean();
        try {
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_UNLOGIN, MsgType.LEFU_TONG_LOGIN, macKey, byteData);
        	if (!"00".equals(result[0])) {
        		responseData.reserve1 = result[0];
        		responseData.reserve2 = result[1];
        	} else {
        		// This replaces the empty bean with the parsed one, so reserve1 has to be set
        		// after this line or it would be lost.
        		responseData = JsonParser.parseAccountInfo(result[1]);
        		responseData.reserve1 = result[0];
        	}
		} catch (Exception e) {
			// JSON errors from parseAccountInfo also come out as ResultException with a fixed
			// message.
			throw new ResultException("parse response data error");
		}
        return responseData;
	}

}
