/*
 * Sends an app-update query through SocketClient and turns the verified reply into a
 * ResponseUpdateAppBean. execute picks the message type from whether operator code and login key
 * are both present. It builds the message keyed by a segment taken from the current time, then
 * passes that same segment to parseResponse.
 */
package com.jalsafen.utils.service;

import android.text.TextUtils;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestUpdateApp;
import com.jalsafen.utils.model.response.ResponseUpdateAppBean;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.Md5Util;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;
import com.jalsafen.utils.socket.SocketClient;

public class AppUpdateQuery extends Mapper<ResponseUpdateAppBean, RequestUpdateApp> {

	/**
	 * Set by execute and read by parseResponse, so parseResponse must run after execute on the
	 * same instance to split the reply with the type that was sent.
	 */
	private MsgType updateType;
	
	@Override
	public ResponseUpdateAppBean execute(RequestUpdateApp entity)
			throws Exception {
		long time = System.currentTimeMillis();
		String currentTime = String.valueOf(time);
		String md5Str = Md5Util.extractSegment(currentTime);
		
		// Both values must be non-empty for UPDATE_APP_1; a null or empty value in either, e.g.
		// operatorCode "A1" with loginKey "", selects UPDATE_APP_2.
		if(!TextUtils.isEmpty(entity.operatorCode) && !TextUtils.isEmpty(entity.loginKey)){
			updateType = MsgType.UPDATE_APP_1;
		}else{
			updateType = MsgType.UPDATE_APP_2;
		}
		
		byte[] msgData = SocketClient.send(MessageBuilder.build(updateType, entity.operatorCode, entity.loginKey,
				entity.getBytes(), entity.field5, null, null,
				MacType.MSG_MAC_TYPE_UNLOGIN,md5Str, currentTime));
		return parseResponse(md5Str, msgData);
	}

	@Override
	protected ResponseUpdateAppBean parseResponse(String md5Str,
			byte[] msgData) throws Exception {
		ResponseUpdateAppBean response = new ResponseUpdateAppBean();
		try {
			String[] result = ResponseVerifier.splitFields(
					MacType.MSG_MAC_TYPE_LOGIN, updateType,
					md5Str, msgData);
			// On a non-"00" status only the code is kept; on success field 3 is skipped and field
			// 4 fills loginStatus.
			if (!"00".equals(result[0])) {
				response.reserve1 = result[0];
			} else {
				response.reserve1 = result[0];
				response.updateType = result[1];
				response.url  = result[2];
				response.loginStatus = result[4];
			}
		} catch (Exception e) {
			throw new ResultException("parse response data error");
		}
		return response;
	}

}
