/*
 * Queries repayment history with the caller's MAC key and parses the verified reply into a
 * ResponseRepayListBean. It uses the same build, send and verify sequence as the order queries.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestRpHistoryDetail;
import com.jalsafen.utils.model.response.ResponseRepayListBean;
import com.jalsafen.utils.json.parser.JsonParser;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.socket.SocketClient;

public class RepayHistoryQuery extends Mapper<ResponseRepayListBean, RequestRpHistoryDetail> {

	@Override
	public ResponseRepayListBean execute(RequestRpHistoryDetail entity) throws Exception {
		byte[] msgData = SocketClient.send(MessageBuilder.build(
				MsgType.REPAY_HISTORY, entity.operatorCode, entity.loginKey,
				entity.getBytes(), entity.field5, null, null,
				MacType.MSG_MAC_TYPE_LOGIN, entity.macKey,null));
		return parseResponse(entity.macKey, msgData);
	}

	@Override
	protected ResponseRepayListBean parseResponse(String sessionKey,
			byte[] msgData) throws Exception {
		ResponseRepayListBean response = new ResponseRepayListBean();
		
		// There is no try/catch here, unlike the neighbouring queries, so exceptions from
		// splitFields, from reading result[1] or from JsonParser reach the caller unchanged rather
		// than as ResultException.
		String[] result = ResponseVerifier.splitFields(
				MacType.MSG_MAC_TYPE_LOGIN, MsgType.REPAY_HISTORY,
				sessionKey, msgData);
		if (!"00".equals(result[0])) {
			response.reserve1 = result[0];
			response.reserve2 = result[1];
		} else {
			response.reserve1 = result[0];
			// The success payload in the second field is parsed by JsonParser.parsePayBackRecords.
			response.repayList = JsonParser.parsePayBackRecords(result[1]);
		}
		
		return response;
	}

}
