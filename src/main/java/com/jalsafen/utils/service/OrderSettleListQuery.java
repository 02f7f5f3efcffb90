/*
 * Requests the settle list for the caller's session and maps the reply into a
 * ResponseOrderSettleListBean. entity.macKey is used to build the request and to verify and split
 * the reply. The first field is a status, and the second is either error text or JSON for
 * JsonParser.parseSettleSummary.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestOrderSettleList;
import com.jalsafen.utils.model.response.ResponseOrderSettleListBean;
import com.jalsafen.utils.json.parser.JsonParser;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;
import com.jalsafen.utils.socket.SocketClient;

public class OrderSettleListQuery extends
		Mapper<ResponseOrderSettleListBean, RequestOrderSettleList> {

	@Override
	public ResponseOrderSettleListBean execute(
			RequestOrderSettleList entity) throws Exception {
		byte[] msgData = SocketClient.send(MessageBuilder.build(
				MsgType.ORDER_SETTLE_LIST, entity.operatorCode, entity.loginKey,
				entity.getBytes(), entity.field5, null, null,
				MacType.MSG_MAC_TYPE_LOGIN, entity.macKey, null));
		return parseResponse(entity.macKey, msgData);
	}

	@Override
	protected ResponseOrderSettleListBean parseResponse(String sessionKey,
			byte[] msgData) throws Exception {
		ResponseOrderSettleListBean response = new ResponseOrderSettleListBean();
		try {
			String[] result = ResponseVerifier.splitFields(
					MacType.MSG_MAC_TYPE_LOGIN, MsgType.ORDER_SETTLE_LIST,
					sessionKey, msgData);
			// E.g. status "01" with text in the second field fills reserve1 and reserve2 and
			// leaves orderSettleList unset; status "00" parses the second field instead.
			if (!"00".equals(result[0])) {
				response.reserve1 = result[0];
				response.reserve2 = result[1];
			} else {
				response.reserve1 = result[0];
				response.orderSettleList = JsonParser
						.parseSettleSummary(result[1]);
			}
		} catch (Exception e) {
			// Any exception inside the try, including an index past the returned fields, is
			// reported as this ResultException.
			throw new ResultException("parse response data error");
		}
		return response;
	}

}
