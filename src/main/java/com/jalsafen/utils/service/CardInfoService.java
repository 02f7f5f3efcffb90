/*
 * Looks up card details. execute sends a signed GET_CARDINFO request, and parseResponse maps the
 * split reply fields onto a ResponseCardInfoBean. parseResponse has no try block, so exceptions
 * from ResponseVerifier or from indexing reach the caller unchanged instead of as ResultException.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestCardInfo;
import com.jalsafen.utils.model.response.ResponseCardInfoBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;

/**
 * 
 * @ClassName: CardInfoService
 *
 */
public class CardInfoService extends Mapper<ResponseCardInfoBean, RequestCardInfo>{

	@Override
	public ResponseCardInfoBean execute(RequestCardInfo requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.GET_CARDINFO, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseCardInfoBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseCardInfoBean responseData = new ResponseCardInfoBean();
        	String[] result = ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.GET_CARDINFO, macKey, byteData);
        	// On failure only fields 0 and 1 are read, so a two-field error reply is enough.
        	if (!"00".equals(result[0])) {
        		responseData.reserve1 = result[0];
        		responseData.reserve2 = result[1];
        	} else {
        		responseData.reserve1 = result[0];
        		// A success reply must hold at least five fields: fields 2 to 4 fill result,
        		// bankNo and bankName, and field 1 is not stored.
        		responseData.result = result[2];
        		responseData.bankNo = result[3];
        		responseData.bankName = result[4];
        	}
        return responseData;
	}

}
