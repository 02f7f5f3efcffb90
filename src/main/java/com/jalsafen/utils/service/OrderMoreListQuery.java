/*
 * Sends an ORDER_MORE_LIST request keyed by entity.macKey and converts the reply, which is
 * verified with that same key, into a ResponseOrderMoreListBean. The status field decides whether
 * the second field is kept as error text or parsed as an order list.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestOrderMoreList;
import com.jalsafen.utils.model.response.ResponseOrderMoreListBean;
import com.jalsafen.utils.json.parser.JsonParser;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;
import com.jalsafen.utils.socket.SocketClient;

public class OrderMoreListQuery extends
		Mapper<ResponseOrderMoreListBean, RequestOrderMoreList> {

	@Override
	public ResponseOrderMoreListBean execute(RequestOrderMoreList entity)
			throws Exception {
		byte[] msgData = SocketClient.send(MessageBuilder.build(
				MsgType.ORDER_MORE_LIST, entity.operatorCode, entity.loginKey,
				entity.getBytes(), entity.field5, null, null,
				MacType.MSG_MAC_TYPE_LOGIN, entity.macKey, null));
		return parseResponse(entity.macKey, msgData);
	}

	@Override
	protected ResponseOrderMoreListBean parseResponse(String sessionKey,
			byte[] msgData) throws Exception {
		ResponseOrderMoreListBean response = new ResponseOrderMoreListBean();
		try {
			String[] result = ResponseVerifier.splitFields(
					MacType.MSG_MAC_TYPE_LOGIN, MsgType.ORDER_MORE_LIST,
					sessionKey, msgData);
			// Non-"00" status: status and second field are copied to reserve1 and reserve2, and
			// orderMoreList stays unset.
			if (!"00".equals(result[0])) {
				response.reserve1 = result[0];
				response.reserve2 = result[1];
			} else {
				response.reserve1 = result[0];
				// This field is read with JsonParser.parseOrderList, whereas OrderListQuery reads
				// its field with parseOrderSummary.
				response.orderMoreList = JsonParser.parseOrderList(result[1]);
			}
		} catch (Exception e) {
			// Failures from verification, indexing or JSON parsing all become this same
			// ResultException.
			throw new ResultException("parse response data error");
		}
		return response;
	}

}
