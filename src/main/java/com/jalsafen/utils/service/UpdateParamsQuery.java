/*
 * Requests terminal parameters keyed by entity.macKey and verifies and splits the reply with that
 * same key. On a "00" status the three following fields fill the terminal code, shop code and
 * master key value; otherwise the status and message are kept.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestUpdateParam;
import com.jalsafen.utils.model.response.ResponseUpdateParamBean;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;
import com.jalsafen.utils.socket.SocketClient;

/**
 * 请求各项终端参数
 * 
 */
public class UpdateParamsQuery extends
		Mapper<ResponseUpdateParamBean, RequestUpdateParam> {

	@Override
	public ResponseUpdateParamBean execute(RequestUpdateParam entity)
			throws Exception {
		byte[] msgData = SocketClient.send(MessageBuilder.build(MsgType.UPDATE_PARAMS, entity.operatorCode, entity.loginKey,
				entity.getBytes(), entity.field5, null, null,
				MacType.MSG_MAC_TYPE_LOGIN,entity.macKey, null));
		return parseResponse(entity.macKey, msgData);
	}

	@Override
	protected ResponseUpdateParamBean parseResponse(String sessionKey,
			byte[] data) throws Exception {
		ResponseUpdateParamBean response = new ResponseUpdateParamBean();
		try {
			String[] result = ResponseVerifier.splitFields(
					MacType.MSG_MAC_TYPE_LOGIN, MsgType.UPDATE_PARAMS, sessionKey, data);
			// Non-"00" status, including null, copies the status and second field into reserve1
			// and reserve2 and leaves the parameter fields unset.
			if(!"00".equals(result[0])){
				response.reserve1 = result[0];
				response.reserve2 = result[1];
			}else{
				response.reserve1 = result[0];
				// A success reply must carry at least four fields, in this order; a shorter one
				// throws while indexing and is reported as ResultException.
				response.terminalCode = result[1];
				response.shopCode = result[2];
				response.masterKeyValue = result[3];
			}
		} catch (Exception e) {
			throw new ResultException("parse response data error");
		}
		return response;
	}

}
