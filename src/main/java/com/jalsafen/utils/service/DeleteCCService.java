/*
 * Deletes a stored card. execute sends a signed DELETE_CC request built from a RequestRpHistory.
 * parseResponse keeps only the result code in reserve1 and, when the code is not "00", the message
 * in reserve2. It has no try block, so errors from ResponseVerifier.splitFields or from a short
 * field array reach the caller unchanged.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestRpHistory;
import com.jalsafen.utils.model.response.ResponseDeleCCBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;

/**
 * 
 * @ClassName: DeleteCCService
 *
 */
public class DeleteCCService extends Mapper<ResponseDeleCCBean, RequestRpHistory>{

	@Override
	public ResponseDeleCCBean execute(RequestRpHistory requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.DELETE_CC, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseDeleCCBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseDeleCCBean responseData = new ResponseDeleCCBean();
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.DELETE_CC, macKey, byteData);
        	if (!"00".equals(result[0])) {
        		responseData.reserve1 = result[0];
        		responseData.reserve2 = result[1];
        	} else {
        		responseData.reserve1 = result[0];
        	}
        return responseData;
	}

}
