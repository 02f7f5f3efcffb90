/*
 * Sends a TRANS request keyed by the caller's MAC key and maps the verified reply into a
 * ResponseTransBean. On success the payload arrives as hex text and is stored as bytes in msg8583.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestTrans;
import com.jalsafen.utils.model.response.ResponseTransBean;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.iso8583.util.HexUtil;

public class TransQuery extends Mapper<ResponseTransBean, RequestTrans> {

	@Override
	public ResponseTransBean execute(RequestTrans entity) throws Exception {
		// Goes through SocketClient.sendPersistent, while the other queries in this package call
		// SocketClient.send.
		byte[] msgData = SocketClient.sendPersistent(MessageBuilder.build(
				MsgType.TRANS, entity.operatorCode, entity.loginKey,
				entity.getBytes(),  entity.field5, null, null,
				MacType.MSG_MAC_TYPE_LOGIN, entity.macKey,null));
		return parseResponse(entity.macKey, msgData);
	}

	@Override
	protected ResponseTransBean parseResponse(String sessionKey, byte[] data)
			throws Exception {
		ResponseTransBean response = new ResponseTransBean();
		try {
			String[] result = ResponseVerifier.splitFields(
					MacType.MSG_MAC_TYPE_LOGIN, MsgType.TRANS, sessionKey, data);
			// Status "00" is success; any other value, null included, keeps the status and the
			// second field as error data.
			if(!"00".equals(result[0])){
				response.reserve1 = result[0];
				response.reserve2 = result[1];
			}else{
				response.reserve1 = result[0];
				response.msg8583 = HexUtil.hexToBytes(result[1]);
			}
		} catch (Exception e) {
			// Verification, indexing and hex decoding failures all become this ResultException.
			throw new ResultException("parse response data error");
		}

		return response;
	}

}
