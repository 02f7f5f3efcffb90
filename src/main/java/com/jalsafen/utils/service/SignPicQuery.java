/*
 * Sends a SIGN_PIC request with the caller's MAC key and the purchase time, verifies the reply,
 * and returns it as a ResponseSignPicBean. On success the payload is hex text decoded into the
 * msg8583 byte array.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestSignPic;
import com.jalsafen.utils.model.response.ResponseSignPicBean;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.iso8583.util.HexUtil;

public class SignPicQuery extends Mapper<ResponseSignPicBean, RequestSignPic> {

	@Override
	public ResponseSignPicBean execute(RequestSignPic entity)
			throws Exception {
		// Unlike the other queries here, this one passes entity.getPurchaseTime() as the sixth
		// build argument where they pass null.
		byte[] msgData = SocketClient.send(MessageBuilder.build(
				MsgType.SIGN_PIC, entity.operatorCode, entity.loginKey,
				entity.getBytes(), entity.field5,entity.getPurchaseTime(), null,
				MacType.MSG_MAC_TYPE_LOGIN, entity.macKey,null));
		return parseResponse(entity.macKey, msgData);
	}

	@Override
	protected ResponseSignPicBean parseResponse(String sessionKey,
			byte[] msgData) throws Exception {
		ResponseSignPicBean response = new ResponseSignPicBean();
		try {
			String[] result = ResponseVerifier.splitFields(
					MacType.MSG_MAC_TYPE_LOGIN, MsgType.SIGN_PIC, sessionKey, msgData);
			// A status other than "00", including null, is an error: status and second field go to
			// reserve1 and reserve2.
			if(!"00".equals(result[0])){
				response.reserve1 = result[0];
				response.reserve2 = result[1];
			}else{
				response.reserve1 = result[0];
				// The second field is decoded from hex by HexUtil.hexToBytes, and a decoding
				// failure is caught below.
				response.msg8583 = HexUtil.hexToBytes(result[1]);
			}
		} catch (Exception e) {
			throw new ResultException("parse response data error");
		}
		return response;
	}

}
