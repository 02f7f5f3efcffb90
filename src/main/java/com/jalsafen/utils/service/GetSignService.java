/*
 * Downloads a signature picture. execute sends a signed GET_SIGN request. parseResponse gets the
 * checked reply as raw bytes from ResponseVerifier.checkLoginResponse instead of split string
 * fields. The first two bytes are read as a text result code, and on "00" the bytes from offset 3
 * onward become signPic.
 */
package com.jalsafen.utils.service;

import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestGetSign;
import com.jalsafen.utils.model.response.ResponseGetSignBean;
import com.jalsafen.utils.socket.SocketClient;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.json.parser.ResultException;

/**
 * 
 * @ClassName: GetSignService
 *
 */
public class GetSignService extends Mapper<ResponseGetSignBean, RequestGetSign>{

	@Override
	public ResponseGetSignBean execute(RequestGetSign requestData) throws Exception {
		byte[] sendMessage = MessageBuilder.build(MsgType.GET_SIGN, requestData.operatorCode, requestData.loginKey, requestData.getBytes(), requestData.field5, null, null, MacType.MSG_MAC_TYPE_LOGIN, requestData.macKey, null);
        byte[] responseData = SocketClient.send(sendMessage);
		return parseResponse(requestData.macKey, responseData);
	}

	@Override
	protected ResponseGetSignBean parseResponse(String macKey, byte[] byteData) throws Exception {
		ResponseGetSignBean responseData = new ResponseGetSignBean();
        try {
        	byte[] result = ResponseVerifier.checkLoginResponse(MacType.MSG_MAC_TYPE_LOGIN, MsgType.GET_SIGN, macKey, byteData);
        	// the first two bytes carry the result code
        	byte[] code = new byte[2]; 
        	// A reply shorter than two bytes makes arraycopy throw, and that error is rethrown as
        	// ResultException.
        	System.arraycopy(result, 0, code, 0, 2);
        	String resultCode = new String(code);
        	if (!"00".equals(resultCode)) {
        		// No error text is taken from the reply on failure, so reserve2 stays unset.
        		responseData.reserve1 = resultCode;
        	} else {
	    		responseData.reserve1 = resultCode;
	    		// the picture data starts at offset 3
        		byte[] signpic = new byte[result.length - 3];
        		// Example: a 10-byte reply gives a 7-byte signPic holding bytes 3 to 9, so byte 2
        		// is not copied.
        		System.arraycopy(result, 3, signpic, 0, result.length - 3);
        		responseData.signPic = signpic;
        		
        	}
		} catch (Exception e) {
			throw new ResultException("parse response data error");
		}
        return responseData;
	}

}
