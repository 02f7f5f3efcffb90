/*
 * Fetches history records. execute sends a signed GET_MR_HISTORY request. On a "00" reply,
 * parseResponse turns field 1 into MerchantInfo objects with JsonParser.parseChargeRecords and
 * stores them in repayHistoryBeans. There is no try block, so verification and JSON errors reach
 * the caller as thrown, not as ResultException.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestRpTerminalCode;
import com.jalsafen.utils.model.response.ResponseRpHistoryBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.JsonParser;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;

/**
 * 
 * @ClassName: GetMrHistoryService
 *
 */
public class GetMrHistoryService extends Mapper<ResponseRpHistoryBean, RequestRpTerminalCode>{

	@Override
	public ResponseRpHistoryBean execute(RequestRpTerminalCode requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.GET_MR_HISTORY, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseRpHistoryBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseRpHistoryBean responseData = new ResponseRpHistoryBean();
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.GET_MR_HISTORY, macKey, byteData);
        	if (!"00".equals(result[0])) {
        		responseData.reserve1 = result[0];
        		responseData.reserve2 = result[1];
        	} else {
        		responseData.reserve1 = result[0];
        		// On failure the list stays null, so check reserve1 before iterating it.
        		responseData.repayHistoryBeans = JsonParser.parseChargeRecords(result[1]);
        	}
        return responseData;
	}

}
