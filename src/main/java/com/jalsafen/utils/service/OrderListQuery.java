/*
 * Requests an order list with the caller's operator code, login key and MAC key, then verifies the
 * reply and splits it into fields. The same macKey is used both to build the message and to verify
 * the reply.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestOrderList;
import com.jalsafen.utils.model.response.ResponseOrderListBean;
import com.jalsafen.utils.json.parser.JsonParser;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;
import com.jalsafen.utils.socket.SocketClient;

public class OrderListQuery extends Mapper<ResponseOrderListBean, RequestOrderList> {

	@Override
	public ResponseOrderListBean execute(RequestOrderList entity)
			throws Exception {
		byte[] msgData = SocketClient.send(MessageBuilder.build(
				MsgType.ORDER_LIST, entity.operatorCode, entity.loginKey,
				entity.getBytes(), entity.field5, null, null,
				MacType.MSG_MAC_TYPE_LOGIN, entity.macKey, null));
		return parseResponse(entity.macKey, msgData);
	}

	@Override
	protected ResponseOrderListBean parseResponse(String sessionKey,
			byte[] msgData) throws Exception {
		ResponseOrderListBean response = new ResponseOrderListBean();
		try {
			String[] result = ResponseVerifier.splitFields(
					MacType.MSG_MAC_TYPE_LOGIN, MsgType.ORDER_LIST,
					sessionKey, msgData);
			// Any status other than "00", including null, is an error: the code goes to reserve1
			// and the second field to reserve2. On "00" the second field is parsed as the order
			// summary.
			if (!"00".equals(result[0])) {
				response.reserve1 = result[0];
				response.reserve2 = result[1];
			} else {
				response.reserve1 = result[0];
				response.orderListBean = JsonParser.parseOrderSummary(result[1]);
			}
		} catch (Exception e) {
			// Any failure, including a reply with fewer fields than are read above, surfaces as
			// this one ResultException.
			throw new ResultException("parse response data error");
		}
		return response;
	}

}
