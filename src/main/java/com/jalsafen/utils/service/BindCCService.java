/*
 * Runs the bind call. execute signs the request with the session keys from requestData, sends it
 * with SocketClient.send, and parses the reply with the same macKey. On result code "00", field 1
 * goes to JsonParser.parseBankCards to fill creditCardBeans. Otherwise field 1 becomes the error
 * text in reserve2.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestRawString;
import com.jalsafen.utils.model.response.ResponseBindCCBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.JsonParser;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;

/**
 * 
 * @ClassName: BindCCService
 *
 */
public class BindCCService extends Mapper<ResponseBindCCBean, RequestRawString>{

	@Override
	public ResponseBindCCBean execute(RequestRawString requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.BIND_CC, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseBindCCBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseBindCCBean responseData = new ResponseBindCCBean();
        try {
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.BIND_CC, macKey, byteData);
        	// Both branches set reserve1 to the code, so a caller checks reserve1 for "00" before
        	// reading creditCardBeans.
        	if (!"00".equals(result[0])) {
        		responseData.reserve2 = result[1];
        		responseData.reserve1 = result[0];
        	} else {
        		responseData.reserve1 = result[0];
        		responseData.creditCardBeans = JsonParser.parseBankCards(result[1]);
        	}
		} catch (Exception e) {
			// Errors from the JSON parsing of the card list end up as the same ResultException as
			// verification errors, without their cause.
			throw new ResultException("parse response data error");
		}
        return responseData;
	}

}
