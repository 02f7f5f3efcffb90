/*
 * Queries an amount. execute sends a signed GET_RECHARGEAMOUNT request, and parseResponse reads a
 * two-level result. The outer code sits in field 0 and, when that is "00", an inner returnCode
 * sits in field 1. Exceptions are not wrapped here and reach the caller as thrown.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestGetRecAmount;
import com.jalsafen.utils.model.response.ResponseGetRecAmountBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;

/**
 * 
 * @ClassName: GetRecAmountService
 *
 */
public class GetRecAmountService extends Mapper<ResponseGetRecAmountBean, RequestGetRecAmount>{

	@Override
	public ResponseGetRecAmountBean execute(RequestGetRecAmount requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.GET_RECHARGEAMOUNT, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseGetRecAmountBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseGetRecAmountBean responseData = new ResponseGetRecAmountBean();
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.GET_RECHARGEAMOUNT, macKey, byteData);
        	// On an outer failure field 1 is error text, not a returnCode, so returnCode stays
        	// null.
        	if (!"00".equals(result[0])) {
        		responseData.reserve1 = result[0];
        		responseData.reserve2 = result[1];
        	} else {
        		responseData.reserve1 = result[0];
        		responseData.returnCode = result[1];
        		// Both codes must be "00" before fields 2 and 3 are read. For example, ["00",
        		// "00", id, amt] fills all four values, while ["00", other] leaves orderId and
        		// amount null and needs only two fields.
        		if("00".equals(result[1])){
            		responseData.orderId = result[2];
            		responseData.amount = result[3];
            	}
        	}
        return responseData;
	}

}
