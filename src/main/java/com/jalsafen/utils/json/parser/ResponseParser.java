/*
 * Turns JSON response text from the server into bean objects, lists and maps, with one static
 * method per response shape. Most methods first pass the raw text to checkForError, which rejects
 * text that is neither a JSON object nor a JSON array, and which reports an errCode/errMsg pair
 * when the object carries one. The method then builds its result from named fields. Two families
 * of response are handled: flat objects read with getString, where any missing field aborts
 * parsing, and resultCode/resultMsg/result envelopes, where 00 marks success. Failures surface as
 * ApiException, except in isSuccessCode and isSuccessCodeQuiet, which return false. loadImage is
 * the one method that reads a byte stream instead of text.
 */
package com.jalsafen.utils.json.parser;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.jalsafen.utils.core.util.AmountUtil;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.core.util.ErrorResponse;
import com.jalsafen.utils.bean.AccountOverview;
import com.jalsafen.utils.bean.BankInfo;
import com.jalsafen.utils.bean.BankItem;
import com.jalsafen.utils.bean.BankListBean;
import com.jalsafen.utils.bean.BbposInitResult;
import com.jalsafen.utils.bean.BranchInfo;
import com.jalsafen.utils.bean.BranchItem;
import com.jalsafen.utils.bean.BranchList;
import com.jalsafen.utils.bean.ChangeTransFeeResult;
import com.jalsafen.utils.bean.CodeNameBean;
import com.jalsafen.utils.bean.ConfigEntry;
import com.jalsafen.utils.bean.ExtraItem;
import com.jalsafen.utils.bean.ExtraItemList;
import com.jalsafen.utils.bean.FeeItem;
import com.jalsafen.utils.bean.ImageBean;
import com.jalsafen.utils.bean.IndexInfo;
import com.jalsafen.utils.bean.ItemDetail;
import com.jalsafen.utils.bean.ItemKey;
import com.jalsafen.utils.bean.ItemListResult;
import com.jalsafen.utils.bean.KeyValueBean;
import com.jalsafen.utils.bean.LabelValue;
import com.jalsafen.utils.bean.LogEntry;
import com.jalsafen.utils.bean.LogEntryList;
import com.jalsafen.utils.bean.MccFee;
import com.jalsafen.utils.bean.NameValue;
import com.jalsafen.utils.bean.ParamItem;
import com.jalsafen.utils.bean.ParamItemList;
import com.jalsafen.utils.bean.PayResult;
import com.jalsafen.utils.bean.RecordItem;
import com.jalsafen.utils.bean.RecordList;
import com.jalsafen.utils.bean.ServiceItem;
import com.jalsafen.utils.bean.ServiceItemList;
import com.jalsafen.utils.bean.SettingItem;
import com.jalsafen.utils.bean.SettleBill;
import com.jalsafen.utils.bean.SingleValue;
import com.jalsafen.utils.bean.StringPair;
import com.jalsafen.utils.bean.SubItemList;
import com.jalsafen.utils.bean.TerminalInfo;
import com.jalsafen.utils.bean.TerminalInfoList;
import com.jalsafen.utils.bean.TextPair;
import com.jalsafen.utils.bean.TransactionDetail;
import com.jalsafen.utils.bean.TransactionInfo;
import com.jalsafen.utils.bean.TransactionResult;
import com.jalsafen.utils.bean.UpdateInfo;
import com.jalsafen.utils.bean.UpdateItem;
import com.jalsafen.utils.bean.UpdateList;
import com.jalsafen.utils.bean.UserBean;
import com.jalsafen.utils.bean.ZztxMainResult;
import com.jalsafen.utils.bean.ZztxSendResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every method is static and works only on its argument, so calls need no
 * particular order.
 */
public class ResponseParser {
	  
	  /**
	   * Accepts a flat response whose msg field equals SUCCESS and returns true. It never returns
	   * false, since every other outcome throws.
	   */
	  public static boolean parseSuccessMessage(String sn)
			  throws ApiException
	  {
	    // A server-side errCode takes priority over msg: it is rethrown with 772 and the server's
	    // code.
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(772, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONObject localJSONObject = new JSONObject(sn);
	      // XOR with true negates the equals test, so this branch runs whenever msg is anything
	      // other than exactly SUCCESS, including a value in different case.
	      if (("SUCCESS".equals((String)localJSONObject.get("msg")) ^ true))
	      {
	        throw new ApiException(33, "E001");
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      // Reached when the text is a JSON array rather than an object, or when msg is absent,
	      // since get throws JSONException for a missing key.
	      throw new ApiException(33, "E002");
	    }
	    return true;
	  }
	 
	  /**
	   * Reads a result/reason pair into an ItemKey. result goes to key and is required; reason
	   * goes to text and defaults to the empty string, so text is never left null.
	   */
	  public static ItemKey parseResultOptionalReason(String sn)
			  throws ApiException
	  {
	    ItemKey localItemKey = new ItemKey();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(835, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONObject localJSONObject = new JSONObject(sn);
	      localItemKey.key = localJSONObject.getString("result");
	      if (localJSONObject.has("reason")) {
	        localItemKey.text = localJSONObject.getString("reason");
	      } else {
	        localItemKey.text = "";
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return localItemKey;
	  }
	
	  /**
	   * Builds an UpdateList from the incomeList array. Each order is copied field by field into
	   * UpdateItem slots: orderCode to name, createTime to version, amount to url, allowCancel to
	   * size and orderStatus to md5. Any element missing one of these keys aborts the whole list
	   * with E000.
	   */
	  public static UpdateList parseIncomeList(String sn)
			  throws ApiException
	  {
	    UpdateList localUpdateList = new UpdateList();
	    ArrayList localArrayList = new ArrayList();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1032, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONArray localJSONArray = new JSONObject(sn).getJSONArray("incomeList");
	      // The loop has no condition of its own; it exits by returning once i reaches the array
	      // length, so an empty incomeList yields an UpdateList holding an empty list rather than
	      // null.
	      for (int i = 0;; i++)
	      {
	        if (i >= localJSONArray.length())
	        {
	          localUpdateList.updates = localArrayList;
	          return localUpdateList;
	        }
	        JSONObject localJSONObject = (JSONObject)localJSONArray.opt(i);
	        UpdateItem localUpdateItem = new UpdateItem();
	        localUpdateItem.name = localJSONObject.getString("orderCode");
	        localUpdateItem.version = localJSONObject.getString("createTime");
	        localUpdateItem.url = localJSONObject.getString("amount");
	        localUpdateItem.size = localJSONObject.getString("allowCancel");
	        localUpdateItem.md5 = localJSONObject.getString("orderStatus");
	        localArrayList.add(localUpdateItem);
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      throw new ApiException(33, "E000");
	    }
	   
	  }
	  /**
	   * Reads result into code. reason is read into message only when result is exactly ERROR, and
	   * it is then required, so an ERROR response without reason throws E000. For any other
	   * result, message keeps PayResult's default.
	   */
	  public static PayResult parseResultWithErrorReason(String sn)
			  throws ApiException
	  {
	    PayResult localPayResult = new PayResult();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1030, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONObject localJSONObject = new JSONObject(sn);
	      localPayResult.code = localJSONObject.getString("result");
	      if ("ERROR".equals(localPayResult.code)) {
	        localPayResult.message = localJSONObject.getString("reason");
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return localPayResult;
	  }
	  /**
	   * Copies each sellList order into a BranchItem: amount to address, createTime to name,
	   * orderCode to code and orderStatus to phone. An empty array gives an empty list, and a
	   * missing key in any element throws E000.
	   */
	  public static BranchList parseSellList(String sn)
			  throws ApiException
	  {
	    BranchList localBranchList = new BranchList();
	    ArrayList localArrayList = new ArrayList();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1040, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONArray localJSONArray = new JSONObject(sn).getJSONArray("sellList");
	      for (int i = 0;; i++)
	      {
	        if (i >= localJSONArray.length())
	        {
	          localBranchList.branches = localArrayList;
	          return localBranchList;
	        }
	        JSONObject localJSONObject = (JSONObject)localJSONArray.opt(i);
	        BranchItem localBranchItem = new BranchItem();
	        localBranchItem.address = localJSONObject.getString("amount");
	        localBranchItem.name = localJSONObject.getString("createTime");
	        localBranchItem.code = localJSONObject.getString("orderCode");
	        localBranchItem.phone = localJSONObject.getString("orderStatus");
	        localArrayList.add(localBranchItem);
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      throw new ApiException(33, "E000");
	    }
	  }
	  
	  /**
	   * Turns userprofitlist into ParamItems, with incomeDate as paramName and incomeAmount as
	   * paramValue, keeping the server's order.
	   */
	  public static ParamItemList parseProfitList(String sn)
	    throws ApiException
	  {
	    ParamItemList localParamItemList = new ParamItemList();
	    ArrayList localArrayList = new ArrayList();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1042, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONArray localJSONArray = new JSONObject(sn).getJSONArray("userprofitlist");
	      for (int i = 0;; i++)
	      {
	        if (i >= localJSONArray.length())
	        {
	          localParamItemList.params = localArrayList;
	          return localParamItemList;
	        }
	        JSONObject localJSONObject = (JSONObject)localJSONArray.opt(i);
	        ParamItem localParamItem = new ParamItem();
	        localParamItem.paramValue = localJSONObject.getString("incomeAmount");
	        localParamItem.paramName = localJSONObject.getString("incomeDate");
	        localArrayList.add(localParamItem);
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      throw new ApiException(33, "E000");
	    }
	  }
	  
	  /**
	   * Follows the same result/reason rule as parseResultWithErrorReason, stored in a FeeItem:
	   * result goes to feeName, and reason goes to feeValue only when result is ERROR.
	   */
	  public static FeeItem parseResultWithReasonIfError(String sn)
			  throws ApiException
	  {
	    FeeItem localFeeItem = new FeeItem();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1042, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONObject localJSONObject = new JSONObject(sn);
	      localFeeItem.feeName = localJSONObject.getString("result");
	      if ("ERROR".equals(localFeeItem.feeName)) {
	        localFeeItem.feeValue = localJSONObject.getString("reason");
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return localFeeItem;
	  }
	  /**
	   * Reads result into traceNo and autoStatus into amount, and both are required. The reason
	   * text lands in batchNo only for an ERROR result; otherwise batchNo keeps its default.
	   */
	  public static TransactionInfo parseAutoStatusResult(String sn)
			  throws ApiException
	  {
	    TransactionInfo localTransactionInfo = new TransactionInfo();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1042, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONObject localJSONObject = new JSONObject(sn);
	      localTransactionInfo.traceNo = localJSONObject.getString("result");
	      localTransactionInfo.amount = localJSONObject.getString("autoStatus");
	      if ("ERROR".equals(localTransactionInfo.traceNo)) {
	        localTransactionInfo.batchNo = localJSONObject.getString("reason");
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return localTransactionInfo;
	  }
	  /**
	   * Stores result in userName and, for an ERROR result, reason in userId; reason is then
	   * required or E000 is thrown.
	   */
	  public static UserBean parseResultStatus(String sn)
			  throws ApiException
	  {
	    UserBean localUserBean = new UserBean();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1042, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONObject localJSONObject = new JSONObject(sn);
	      localUserBean.userName = localJSONObject.getString("result");
	      if (localUserBean.userName.equals("ERROR")) {
	        localUserBean.userId = localJSONObject.getString("reason");
	      }
	    }
	    catch (JSONException localJSONException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return localUserBean;
	  }
	
	  /**
	   * Returns availableTransitBalance as settingKey and earningsTime as settingValue. The catch
	   * covers every Exception, not just JSONException, so any failure while reading becomes E000.
	   */
	  public static SettingItem parseAvailableBalance(String sn)
			  throws ApiException
	  {
	    SettingItem localSettingItem = new SettingItem();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1074, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONObject localJSONObject = new JSONObject(sn);
	      localSettingItem.settingKey = localJSONObject.getString("availableTransitBalance");
	      localSettingItem.settingValue = localJSONObject.getString("earningsTime");
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return localSettingItem;
	  }
	 
	  /**
	   * Reads investAmount into key and accountTime into value; both keys are required.
	   */
	  public static KeyValueBean parseInvestSummary(String sn)
			  throws ApiException
	  {
	    KeyValueBean localKeyValueBean = new KeyValueBean();
	    ErrorResponse localErrorResponse = checkForError(sn);
	    if (localErrorResponse != null) {
	      throw new ApiException(1076, localErrorResponse.errCode);
	    }
	    try
	    {
	      JSONObject localJSONObject = new JSONObject(sn);
	      localKeyValueBean.value = localJSONObject.getString("accountTime");
	      localKeyValueBean.key = localJSONObject.getString("investAmount");
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return localKeyValueBean;
	  }
	 
	  /**
	   * Reads a resultCode/resultMsg envelope with optString, so missing fields become empty
	   * strings instead of errors. resultCode is kept in terminalId and resultMsg in merchantId.
	   * posCati and shopNo are filled only when resultCode is 00 and a result object is present;
	   * otherwise they keep their defaults.
	   */
	  public static BbposInitResult parsePosCatiShopResult(String paramString)
			  throws ApiException
	  {
	    BbposInitResult bbposInitResult = new BbposInitResult();
	    ErrorResponse resultError = checkForError(paramString);
	    if (resultError != null) {
	      throw new ApiException(1360, resultError.errCode);
	    }
	    try
	    {
	    	JSONObject resultJObj = new JSONObject(paramString);
	    	bbposInitResult.terminalId = resultJObj.optString("resultCode");
	    	bbposInitResult.merchantId = resultJObj.optString("resultMsg");
	      // terminalId cannot be null here, because optString returns an empty string for absent
	      // keys.
	      if (bbposInitResult.terminalId.equals("00"))
	      {
	    	  JSONObject resultDataJobj = resultJObj.optJSONObject("result");
	    	  if(resultDataJobj!=null){
	    		  bbposInitResult.posCati = resultDataJobj.optString("posCati");
	    		  bbposInitResult.shopNo = resultDataJobj.optString("shopNo");
	    	  }
	      }
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return bbposInitResult;
	  }

	  /**
	   * Unlike parsePosCatiShopResult, this method reads the nested result object with
	   * getJSONObject, so a 00 response lacking result fails with E000 instead of returning empty
	   * transaction data. The TLV key is upper case in the JSON, while the other keys are camel
	   * case.
	   */
	  public static TransactionResult parseTransactionResult(String paramString)
			  throws ApiException
	  {
	    TransactionResult transactionResult = new TransactionResult();
	    ErrorResponse resultError = checkForError(paramString);
	    if (resultError != null) {
	      throw new ApiException(1360, resultError.errCode);
	    }
	    try
	    {

	    	JSONObject resultJObj = new JSONObject(paramString);
	    	transactionResult.resultCode = resultJObj.optString("resultCode");
	    	transactionResult.resultMsg = resultJObj.optString("resultMsg");
	      if (transactionResult.resultCode.equals("00"))
	      {
	    	  JSONObject resultDataJobj = resultJObj.getJSONObject("result");
	    	  transactionResult.externalId = resultDataJobj.optString("externalId");
	    	  transactionResult.responseCode = resultDataJobj.optString("responseCode");
	    	  transactionResult.tlv = resultDataJobj.optString("TLV");
	    	  transactionResult.settleData = resultDataJobj.optString("settleData");
	    	  transactionResult.exCode = resultDataJobj.optString("exCode");
	      }
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return transactionResult;
	  }
	  
	  /**
	   * Builds a map from exceptionCode to klbReqMsg out of the result array of a 00 envelope. It
	   * skips checkForError and reads resultCode directly.
	   */
	  public static HashMap<String, String> parseExceptionMessages(String paramString)
			  throws ApiException
	  {
	    HashMap<String, String> localHashMap = new HashMap<String, String>();
	    String resultCode = "";
	    try
	    {
	    	JSONObject resultJObj = new JSONObject(paramString);
	    	resultCode = resultJObj.optString("resultCode");
	    	resultJObj.optString("resultMsg");
	      // A non-00 code is thrown here, caught by the broad catch below and rethrown with the
	      // same resultCode, so callers receive the server's code either way.
	      if (!"00".equals(resultCode)){
	    	  throw new ApiException(33, resultCode);
	      }
	      JSONArray localJSONArray = resultJObj.getJSONArray("result");
	      int i =0;
	      while(i<localJSONArray.length()){
	    	  JSONObject localJSONObject = (JSONObject)localJSONArray.opt(i);
	    	  String exceptionCode = localJSONObject.optString("exceptionCode");
	    	  String klbReqMsg = localJSONObject.optString("klbReqMsg");
	    	  // Entries missing either value are dropped without notice. A repeated exceptionCode
	    	  // overwrites the earlier entry, so the last one in the array wins.
	    	  if ((!TextUtils.isEmpty(exceptionCode )) && (!TextUtils.isEmpty(klbReqMsg))) {
	    		  localHashMap.put(exceptionCode, klbReqMsg);
	    	  }
	    	  i++;
	      }
	    }
	    catch (Exception localException)
	    {
	      // resultCode is still empty if the text failed to parse as an object, and holds 00 if
	      // the failure happened while reading the array.
	      throw new ApiException(33, resultCode);
	    }
	    return localHashMap;
	  }
	  
	  /**
	   * Parses the fee-rule envelope into a ChangeTransFeeResult: audit status, message and count
	   * come from feeAuditBean, a boolean fee model comes from feeRule, and there is one MccFee
	   * per agentMccBeans entry.
	   */
	  public static ChangeTransFeeResult parseFeeRule(String paramString)
			  throws ApiException
	  {
	    ChangeTransFeeResult changeTransFeeResult = new ChangeTransFeeResult();
	    String resultCode = "";
	    // isException lets the catch tell the deliberate non-00 throw apart from a parsing
	    // failure, because the ApiException thrown in the try is caught by the same handler.
	    boolean isException = false;
	    try
	    {
	    	JSONObject resultJObj = new JSONObject(paramString);
	    	resultCode = resultJObj.optString("resultCode");
	    	resultJObj.optString("resultMsg");
	    	if (!resultCode.equals("00"))
	    	{
	    		isException=true;
	    		throw new ApiException(33, resultCode);
	    	}
	      
	      
	      JSONObject resultData = resultJObj.getJSONObject("result");
	      String feeRule = resultData.optString("feeRule");
	      // feeAuditBean must be present: when it is absent, the reads below fail and the catch
	      // reports E00.
	      JSONObject auditBean = resultData.optJSONObject("feeAuditBean");
	      changeTransFeeResult.remark = auditBean.optString("auditStatus");
	      changeTransFeeResult.auditMsg = auditBean.optString("auditMeg");
	      // optDouble yields NaN when auditCount is missing or not numeric.
	      changeTransFeeResult.auditCount = auditBean.optDouble("auditCount");
	      // Only the exact string SINGLE sets feeModel to true; an empty feeRule or one in
	      // different case gives false.
	      if (feeRule.equals("SINGLE")){
	    	  changeTransFeeResult.feeModel =true;
	      }else {
	    	  changeTransFeeResult.feeModel =false;
	      }
	      // agentMccBeans is required, because it is read with getJSONArray, unlike the optional
	      // lookups above.
	      JSONArray jArr = resultData.getJSONArray("agentMccBeans");
	      int i = 0;
	      while(i<jArr.length())
	      {
	    	MccFee mccFee = new MccFee();
	    	JSONObject jObject = (JSONObject)jArr.opt(i);
	    	mccFee.feeName = jObject.optString("feeName");
	    	mccFee.mcc = jObject.optString("mcc");
	    	// custSupportFee is true only for the exact value Y; N, an empty string or a missing
	    	// key all give false.
	    	if (jObject.optString("isCustSuportFee").equals("Y")){
	    		mccFee.custSupportFee =true;
	    	}else{
	    		mccFee.custSupportFee =false;
	    	}
	    	changeTransFeeResult.resultList.add(mccFee);
	    	i++;
	      }
	    }
	    catch (Exception localException)
	    {
	    	// Example: resultCode 05 throws at the check above with isException set, so the caller
	    	// gets code 05. A malformed result object with resultCode 00 gives E00.
	    	if (isException){
	    		throw new ApiException(33, resultCode);
	    	}
	    	throw new ApiException(33, "E00");
	    }
	    return changeTransFeeResult;
	  }
	  
	  /**
	   * Returns a single status string. With resultCode 00 it returns 00 when handlerCode is 0,
	   * and otherwise the handlerMeg text. With any other code except E0 it returns the code
	   * followed directly by resultMsg; for example, 05 and Busy give 05Busy. E0 is returned as it
	   * is.
	   */
	  public static String parseHandlerResultCode(String paramString)
			  throws ApiException
	  {
		  String resultCode = "";
		  try {
			  JSONObject jObject = new JSONObject(paramString);
			  resultCode = jObject.optString("resultCode");
			  String resultMsg = jObject.optString("resultMsg");
			  if (resultCode.equals("00"))
			  {
				  // result is required here; a 00 envelope without it throws and ends as E00.
				  JSONObject resultData = jObject.getJSONObject("result");
				  String handlerCode = resultData.optString("handlerCode");
				  String handlerMeg = resultData.optString("handlerMeg");
				  // handlerMeg is assigned first and replaced only when handlerCode is 0. Any
				  // other handlerCode, including an absent one read as the empty string, therefore
				  // returns the message text.
				  resultCode = handlerMeg;
				  if (handlerCode.equals("0")){
					  resultCode="00";
				  }
			  }else if (!resultCode.equals("E0"))
			  {
				  resultCode += resultMsg;
			  }
		  }catch (Exception localException){
			  throw new ApiException(33, "E00");
		  } 
		  return resultCode;
	  }
	  /**
	   * Reads withdraw account figures from result.withdrawAccountInfoBean of a 00 envelope into a
	   * ZztxMainResult, with handlerCode kept in remark.
	   */
	  public static ZztxMainResult parseWithdrawInfo(String paramString)
			  throws ApiException
	  {
		  ZztxMainResult zztxMainResult = new ZztxMainResult();
		  String resultCode = "";
		  try {
			  JSONObject jObject = new JSONObject(paramString);
			  resultCode = jObject.optString("resultCode");
			  jObject.optString("resultMsg");
			  if (!resultCode.equals("00"))
			  {
				  // This throw is caught below: only E0 keeps its code, and every other non-00
				  // code is reported as E00.
				  throw new ApiException(33, resultCode);
			  }
			  // When either nested object is absent, the next read on it fails and the catch
			  // reports E00.
			  JSONObject resultData = jObject.optJSONObject("result");
			  zztxMainResult.remark = resultData.optString("handlerCode");
			  JSONObject infoData = resultData.optJSONObject("withdrawAccountInfoBean");
			  // Amount fields use optDouble and are NaN when absent.
			  zztxMainResult.accountAmount = infoData.optDouble("balance");
			  zztxMainResult.availableCash = infoData.optDouble("withDrawBalance");
			  zztxMainResult.dayRemainingSum = infoData.optDouble("remainBalance");
			  zztxMainResult.shopName = infoData.optString("customerName");
			  zztxMainResult.pendingAmount = infoData.optDouble("todayTranSumAmount");
		  }catch (Exception localException){
			  if (resultCode.equals("E0")){
				  throw new ApiException(33, resultCode);
			  }
			  throw new ApiException(33, "E00");
		  }
		  return zztxMainResult;
	  }
	  
	  /**
	   * Returns handlerCode and handlerMeg from a 00 envelope as a CodeNameBean. Errors map as in
	   * parseWithdrawInfo: E0 is passed through, while any other non-00 code, or a missing result
	   * object, becomes E00.
	   */
	  public static CodeNameBean parseHandlerResult(String paramString)
			  throws ApiException
	  {
		  CodeNameBean codeNameBean = new CodeNameBean();
		  String resultCode = "";
		  try {
			  JSONObject jObject = new JSONObject(paramString);
			  resultCode = jObject.optString("resultCode");
			  jObject.optString("resultMsg");
			  if (!resultCode.equals("00"))
			  {
				  throw new ApiException(33, resultCode);
			  }
			  JSONObject resultData = jObject.optJSONObject("result");
			  codeNameBean.code = resultData.optString("handlerCode");
			  codeNameBean.name = resultData.optString("handlerMeg");
		  }catch (Exception localException){
			  if (resultCode.equals("E0")){
				  throw new ApiException(33, resultCode);
			  }
			  throw new ApiException(33, "E00");
		  }
		  return codeNameBean;
	  }
	  
	  /**
	   * Reads a transfer result from a 00 envelope. There is no E0 case here: resultCode is local
	   * to the try, so every failure, including a non-00 code, leaves as E00. Amounts use
	   * optDouble and are NaN when absent; string fields are empty when absent.
	   */
	  public static ZztxSendResult parseTransferInfo(String paramString)
			  throws ApiException
	  {
	    ZztxSendResult zSendResult = new ZztxSendResult();
	    try
	    {
	    	JSONObject jObject = new JSONObject(paramString);
	    	String resultCode = jObject.optString("resultCode");
	    	jObject.optString("resultMsg");
	      if (!resultCode.equals("00"))
	      {
	        throw new ApiException(33, resultCode);
	      }
	      JSONObject resultData = jObject.optJSONObject("result");
	      zSendResult.cardNum = resultData.optString("bankAccountNo");
	      zSendResult.cashWithdrawal = resultData.optDouble("transAmount");
	      zSendResult.dayRemainingSum = resultData.optDouble("daywdrAmount");
	      zSendResult.name = resultData.optString("bankAccountName");
	      // The bean names differ from the JSON keys: hours is stored in paymentDate, and further
	      // down factAmount is stored in balance.
	      zSendResult.paymentDate = resultData.optString("hours");
	      zSendResult.transFee = resultData.optDouble("transFee");
	      zSendResult.state = resultData.optString("handlerCode");
	      zSendResult.balance = resultData.optDouble("factAmount");
	      zSendResult.message = resultData.optString("handlerMeg");
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E00");
	    }
	    return zSendResult;
	  }
	  
	  /**
	   * Returns resultCode in text and result.flag in extra without checking the code, so a non-00
	   * response that has a result object still parses. A missing result object makes the read
	   * fail and yields code 32 with E00, the only use of 32 in this class.
	   */
	  public static TextPair parseFlagResult(String paramString)
			  throws ApiException
	  {
	    TextPair extraItem = new TextPair();
	    try
	    {
	    	JSONObject jObject = new JSONObject(paramString);
	    	extraItem.text = jObject.optString("resultCode");
	    	JSONObject resultData = jObject.optJSONObject("result");
	    	extraItem.extra = resultData.optString("flag");
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(32, "E00");
	    }
	    return extraItem;
	  }
	  
	  /**
	   * Shared pre-check used by most parsers. It returns an ErrorResponse when the text is a JSON
	   * object carrying errCode, and null when the text is an object without errCode or any valid
	   * JSON array. It throws E000 when the text is neither.
	   */
	  private static ErrorResponse checkForError(String paramString)
			  throws ApiException
	  {
		  JSONObject jobject = null;
		  ErrorResponse err =null;
		  try {
			  try
			  {
				  jobject = new JSONObject(paramString);
				  // When errCode is present, errMsg is required too. If errMsg is missing,
				  // getString throws, the inner catch then tries the text as an array, that
				  // attempt fails, and the method throws E000.
				  if (jobject.has("errCode"))
				  {
				    String errCode = jobject.getString("errCode");
				    String errMesg = jobject.getString("errMsg");
				    err = new ErrorResponse(errCode, errMesg);
				  }
			  }catch (JSONException localJSONException1){
				  // not an object: the response must still be a valid JSON array
				  new JSONArray(paramString);
			  } 
		  }catch (JSONException localJSONException2){
			  // The outer catch sees only the failure of the JSONArray attempt, since the inner
			  // catch has already absorbed the failure of the object parse.
			  throw new ApiException(33, "E000");
		  }
		  return err;
	  }
	  
	  /**
	   * Reads the whole stream through AmountUtil.readBytes and treats the payload by its size:
	   * under 50 bytes it is taken as a text reply, and otherwise as an encoded image.
	   */
	  public static ImageBean loadImage(InputStream paramInputStream)
	    throws ApiException
	  {
	    ImageBean resultImage = new ImageBean();
	    // A null stream is rejected before reading, so readBytes is never called with null.
	    if (paramInputStream == null)
	    {
	      throw new ApiException(33, "E000");
	    }
	    try
	    {
	    	byte[] bytes = AmountUtil.readBytes(paramInputStream);
	    	// Example: a 20-byte body becomes name, with bitmap null, while a 5000-byte body is
	    	// decoded. new String uses the platform's default charset.
	    	if (bytes.length < 50){
	    		resultImage.name = new String(bytes);
	    		resultImage.bitmap = null;
	    	}else {
	    		resultImage.bitmap = null;
	    		// decodeByteArray returns null for bytes it cannot decode rather than throwing, so
	    		// a succ name does not by itself guarantee a bitmap.
	    		resultImage.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, new BitmapFactory.Options());
	    		resultImage.name = "succ";
	    	}
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E000");
	    }
	    return resultImage;
	  }
	  
	  /**
	   * Maps the array position of each result entry to a StringPair of bankName and bankCode, so
	   * keys run from 0 to length minus one in the server's order.
	   */
	  public static HashMap<Integer, StringPair> parseBankMap(String sn)
	    throws ApiException
	  {
	    HashMap<Integer, StringPair> localHashMap = new HashMap<Integer, StringPair>();
	    try
	    {
	      // These checks sit inside the try, so the ApiExceptions thrown with 1096 are caught by
	      // the broad handler below and replaced by 33 and E000. Callers see the same exception
	      // for a server error, a non-00 code and malformed JSON.
	      ErrorResponse localErrorResponse = checkForError(sn);
	      if (localErrorResponse != null) {
	        throw new ApiException(1096, localErrorResponse.errCode);
	      }
	      JSONObject localJSONObject = new JSONObject(sn);
	      if (!"00".equals(localJSONObject.getString("resultCode"))) {
	        throw new ApiException(1096, localJSONObject.getString("resultMsg"));
	      }
	      JSONArray localJSONArray = localJSONObject.getJSONArray("result");
	      for (int i = 0;; i++)
	      {
	        if (i >= localJSONArray.length()) {
	          return localHashMap;
	        }
	        JSONObject localJSONObject1 = (JSONObject)localJSONArray.opt(i);
	        localHashMap.put(Integer.valueOf(i), new StringPair(localJSONObject1.getString("bankName"), localJSONObject1.getString("bankCode")));
	      }
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E000");
	    }
	  }
	  
	  /**
	   * Returns the result array re-serialised as JSON text when resultCode is 00, and otherwise
	   * returns the resultCode itself, for example 05. The errCode exception raised inside the try
	   * is replaced by E00 in the catch.
	   */
	  public static String parseCodeItem(String sn)
	    throws ApiException
	  {
	    String str = "";
	    try
	    {
	      ErrorResponse localErrorResponse = checkForError(sn);
	      if (localErrorResponse != null) {
	        throw new ApiException(33, localErrorResponse.errCode);
	      }
	      JSONObject localJSONObject = new JSONObject(sn);
	      str = localJSONObject.getString("resultCode");
	      if ("00".equals(str)) {
	        str = localJSONObject.getJSONArray("result").toString();
	      }
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E00");
	    }
	    return str;
	  }
	  /**
	   * Builds NameValue pairs from the po and pn fields of each result entry, in array order. The
	   * 1094 exceptions are raised inside the try, so they reach callers as 33 and E000.
	   */
	  public static List<NameValue> parseNamePairs(String sn)
	    throws ApiException
	  {
	    ArrayList localArrayList = new ArrayList();
	    try
	    {
	      ErrorResponse localErrorResponse = checkForError(sn);
	      if (localErrorResponse != null) {
	        throw new ApiException(1094, localErrorResponse.errCode);
	      }
	      JSONObject localJSONObject = new JSONObject(sn);
	      if (!"00".equals(localJSONObject.getString("resultCode"))) {
	        throw new ApiException(1094, localJSONObject.getString("resultMsg"));
	      }
	      JSONArray localJSONArray = localJSONObject.getJSONArray("result");
	      for (int i = 0;; i++)
	      {
	        if (i >= localJSONArray.length()) {
	          return localArrayList;
	        }
	        JSONObject localJSONObject1 = (JSONObject)localJSONArray.opt(i);
	        localArrayList.add(new NameValue(localJSONObject1.getString("po"), localJSONObject1.getString("pn")));
	      }
	    }
	    catch (Exception localException)
	    {
	      throw new ApiException(33, "E000");
	    }
	  }
	  
	  /**
	   * Returns true only when the text has no errCode and resultCode is exactly 00. Any
	   * exception, including one from malformed text, is swallowed and gives false.
	   */
	  public static boolean isSuccessCode(String sn)
	  {
	    boolean bool = false;
	    try
	    {
	      ErrorResponse localErrorResponse = checkForError(sn);
	      if (localErrorResponse == null && ("00".equals(new JSONObject(sn).getString("resultCode")))) {
	        bool = true;
	      }
	    }
	    catch (Exception localException) {}
	    return bool;
	  }
	  
	  /**
	   * Applies the same test as isSuccessCode and gives the same false result for errors and
	   * malformed input.
	   */
	  public static boolean isSuccessCodeQuiet(String sn)
	  {
	    boolean bool = false;
	    try
	    {
	      ErrorResponse localErrorResponse = checkForError(sn);
	      if (localErrorResponse == null && ("00".equals(new JSONObject(sn).getString("resultCode")))) {
	        bool = true;
	      }
	    }
	    catch (Exception localException) {}
	    return bool;
	  }
	  
	  /**
	   * Returns normally only for a 00 envelope. Only JSONException is caught here, so the 1092
	   * exceptions reach the caller, with the server's errMsg or resultMsg as their text.
	   */
	  public static void requireSuccessCode(String paramString) throws ApiException
	  {
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(1092, err.errMsg);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  // A missing resultCode throws JSONException and becomes E000. A present non-00 code
			  // becomes 1092 with resultMsg, which must then exist, or E000 is thrown instead.
			  if (!"00".equals(jobject.getString("resultCode"))){
				  throw new ApiException(1092, jobject.getString("resultMsg"));
			  }
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
	  }
	  
	  /**
	   * Applies the same checks as requireSuccessCode, reported under 1088 instead of 1092.
	   */
	  public static void requireSuccess(String paramString) throws ApiException
	  {
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(1088, err.errMsg);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  if (!"00".equals(jobject.getString("resultCode"))){
				  throw new ApiException(1088, jobject.getString("resultMsg"));
			  }
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
	  }
	  
	  /**
	   * Returns result.verifyCode from a 00 envelope. Errors follow requireSuccess, with 1088 and
	   * the server's message text. A 00 response without result or verifyCode throws E000.
	   */
	  public static String parseVerifyCode(String paramString) throws ApiException
	  {
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(1088, err.errMsg);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  if (!"00".equals(jobject.getString("resultCode"))){
				  throw new ApiException(1088, jobject.getString("resultMsg"));
			  }
			  return jobject.getJSONObject("result").getString("verifyCode");
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
	  }
	  
	  /**
	   * Maps each result entry's array position to a LabelValue of code and name. An empty result
	   * array yields an empty map; a missing code or name in any entry throws E000 and discards
	   * the entries already read.
	   */
	  public static HashMap<Integer, LabelValue> parseCodeNameMap(String paramString) throws ApiException
	  {
		  HashMap<Integer, LabelValue> hashMap = new HashMap<Integer, LabelValue>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(1078, err.errMsg);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  if (!"00".equals(jobject.getString("resultCode"))){
				  throw new ApiException(1078, jobject.getString("resultMsg"));
			  }
			  JSONArray jsonArray = jobject.getJSONArray("result");
			  int i = 0;
			  while(i<jsonArray.length()){
				  JSONObject jObject = (JSONObject)jsonArray.opt(i);
				  hashMap.put(Integer.valueOf(i), new LabelValue(jObject.getString("code"), jObject.getString("name")));
				  i++;
			  }
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return hashMap;
	  }
	  
	  /**
	   * Builds a lookup keyed by bank name, with each value holding code, name and
	   * clearingBankCode. Entries with the same name overwrite one another, so the last in the
	   * array wins and the map can be smaller than the array.
	   */
	  public static HashMap<String, BankInfo> parseBankInfoMap(String paramString) throws ApiException
	  {
		  HashMap<String, BankInfo> bankInfoMap = new HashMap<String, BankInfo>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(1080, err.errMsg);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  if (!"00".equals(jobject.getString("resultCode"))){
				  throw new ApiException(1080, jobject.getString("resultMsg"));
			  }
			  JSONArray jsonArray = jobject.getJSONArray("result");
			  int i = 0;
			  while(i<jsonArray.length()){
				  JSONObject jObject = (JSONObject)jsonArray.opt(i);
				  bankInfoMap.put(jObject.getString("name"), new BankInfo(jObject.getString("code"), jObject.getString("name"),jObject.getString("clearingBankCode")));
				  i++;
			  }
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return bankInfoMap;
	  }
	 
	  /**
	   * Reads result into version. For an ERROR result, reason is required and stored in url;
	   * otherwise url is set to null explicitly. A server errCode is reported with its errMsg
	   * under 848.
	   */
	  public static UpdateInfo parseResultReason(String paramString) throws ApiException
	  {
		  UpdateInfo info = new UpdateInfo();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(848, err.errMsg);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  info.version = jobject.getString("result");
			  if ("ERROR".equals(info.version)) {
				  info.url = jobject.getString("reason");
			  }else {
				  info.url = null;
			  }
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return info;
	  }
	  
	  /**
	   * Handles result and reason as parseResultReason does, storing them in branchCode and
	   * branchName, but a server error carries its errCode under 840.
	   */
	  public static BranchInfo parseResultReasonNullable(String paramString) throws ApiException
	  {
		  BranchInfo branchInfo = new BranchInfo();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(840, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  branchInfo.branchCode = jobject.getString("result");
			  if ("ERROR".equals(branchInfo.branchCode)) {
				  branchInfo.branchName = jobject.getString("reason");
			  }else {
				  branchInfo.branchName = null;
			  }
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return branchInfo;
	  }
	  
	  /**
	   * Copies ten string fields from a flat object, all of them required. Any missing one aborts
	   * with E000, and each key, such as yestodayInterest, must match the JSON spelling exactly.
	   */
	  public static AccountOverview parseAccountOverview(String paramString) throws ApiException
	  {
		  AccountOverview accountOverview = new AccountOverview();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(838, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  accountOverview.totalAmount = jobject.getString("totalAmount");
			  accountOverview.totalInterest = jobject.getString("totalInterest");
			  accountOverview.yestodayInterest = jobject.getString("yestodayInterest");
			  accountOverview.tenThousandToday = jobject.getString("tenThousandToday");
			  accountOverview.incomeThisWeek = jobject.getString("incomeThisWeek");
			  accountOverview.incomeThisMonth = jobject.getString("incomeThisMonth");
			  accountOverview.availableTransitBalance = jobject.getString("availableTransitBalance");
			  accountOverview.investAmount = jobject.getString("investAmount");
			  accountOverview.earningsTime = jobject.getString("earningsTime");
			  accountOverview.autoStatus = jobject.getString("autoStatus");
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return accountOverview;
	  }
	  
	  /**
	   * Returns the msg field wrapped in a SingleValue; unlike parseSuccessMessage, it accepts any
	   * msg value.
	   */
	  public static SingleValue parseMessage(String paramString) throws ApiException
	  {
		  SingleValue singleValue = new SingleValue();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(825, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  singleValue.value = jobject.getString("msg");
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return singleValue;
	  }
	  /**
	   * Reads returnKey into configKey and returnMsg into configValue; both are required.
	   */
	  public static ConfigEntry parseReturnResult(String paramString) throws ApiException
	  {
		  ConfigEntry configEntry = new ConfigEntry();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(823, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  configEntry.configKey = jobject.getString("returnKey");
			  configEntry.configValue = jobject.getString("returnMsg");
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return configEntry;
	  }
	  /**
	   * Builds a BankListBean from posList: posId goes to bankCode, posSn prefixed with S/N: goes
	   * to bankName, type goes to branchCode and bindPhoneNo goes to branchName.
	   */
	  public static BankListBean parsePosList(String paramString) throws ApiException
	  {
		  BankListBean bankList = new BankListBean();
		  ArrayList<BankItem> bankItems = new ArrayList<BankItem>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(817, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  JSONArray jsonArray = jobject.getJSONArray("posList");
			  int i = 0;
			  while(i<jsonArray.length()){
				  JSONObject jObject = (JSONObject)jsonArray.opt(i);
				  BankItem bankItem = new BankItem();
				  bankItem.bankCode = jObject.getString("posId");
				  // Example: a posSn of 123 becomes the label S/N:123.
				  bankItem.bankName = ("S/N:" + jObject.getString("posSn"));
				  bankItem.branchCode = jObject.getString("type");
				  // bindPhoneNo is optional; the empty string is used when it is absent, so
				  // branchName is never null.
				  if (jObject.has("bindPhoneNo")){
					  bankItem.branchName = jObject.getString("bindPhoneNo");
				  }else{
					  bankItem.branchName = "";
				  }
				  bankItems.add(bankItem);
				  i++;
			  }
			  bankList.banks = bankItems;
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return bankList;
	  }
	  /**
	   * Reads settleAccountList into LogEntry objects, then sorts and numbers them. bankAccountNo
	   * goes to type, openBankName to content, priority to operator, and the optional
	   * startSettleAmount to result.
	   */
	  public static LogEntryList parseSettleAccounts(String paramString) throws ApiException
	  {
		  LogEntryList logEntryList = new LogEntryList();
		  ArrayList entries = new ArrayList();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(805, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  JSONArray jarray = jobject.getJSONArray("settleAccountList");
			  int i = 0;
			  while(i<jarray.length()){
				  JSONObject jObject = (JSONObject)jarray.opt(i);
				  LogEntry logEntry = new LogEntry();
				  logEntry.type = jObject.getString("bankAccountNo");
				  logEntry.content = jObject.getString("openBankName");
				  logEntry.operator = jObject.getString("priority");
				  // result stays at LogEntry's default when startSettleAmount is absent.
				  if (jObject.has("startSettleAmount")){
					  logEntry.result = jObject.getString("startSettleAmount");
				  }
				  entries.add(logEntry);
				  i++;
			  }
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  // order accounts by priority, then number them from 1
		  Collections.sort(entries, new Comparator<LogEntry>() {
				@Override
				public int compare(LogEntry lhs, LogEntry rhs) {
					// priority is compared as text, so 10 sorts before 9. Equal priorities keep
					// their server order, because Collections.sort is stable.
					return lhs.operator.compareTo(rhs.operator);
				}
			});
		  // After sorting, time receives the 1-based position, so the first account by priority
		  // gets 1.
		  int j = 0;
		  while(j<entries.size()){
			  LogEntry le = (LogEntry) entries.get(j);
			  le.time = String.valueOf(j + 1);
			  j++;
		  }
		  logEntryList.entries = entries;
		  return logEntryList;
	  }
	  /**
	   * Builds ServiceItems from tradeList: customerNo goes to serviceCode, transAmount formatted
	   * by AmountUtil.formatAmount goes to serviceName, transNum to price, orderTime to status and
	   * customerName to remark.
	   */
	  public static ServiceItemList parseTradeList(String paramString) throws ApiException
	  {
		  ServiceItemList serviceItemList = new ServiceItemList();
		  ArrayList<ServiceItem> itemList = new ArrayList<ServiceItem>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(807, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  JSONArray jarray = jobject.getJSONArray("tradeList");
			  int i = 0;
			  while(i<jarray.length()){
				  JSONObject jObject = (JSONObject)jarray.opt(i);
				  ServiceItem si = new ServiceItem();
				  si.serviceCode = jObject.getString("customerNo");
				  si.serviceName = AmountUtil.formatAmount(jObject.getString("transAmount"));
				  si.price = jObject.getString("transNum");
				  si.status = jObject.getString("orderTime");
				  si.remark = jObject.getString("customerName");
				  itemList.add(si);
				  i++;
			  }
			  serviceItemList.services = itemList;
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return serviceItemList;
	  }
	  /**
	   * Reads bulletinList into ItemDetails: bulletinId, title, effTime and extTime go to code,
	   * name, value and unit.
	   */
	  public static ItemListResult parseBulletinList(String paramString) throws ApiException
	  {
		  ItemListResult itemListResult = new ItemListResult();
		  ArrayList<ItemDetail> itemDetails = new ArrayList<ItemDetail>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(776, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  JSONArray jarray = jobject.getJSONArray("bulletinList");
			  int i = 0;
			  while(i<jarray.length()){
				  JSONObject jObject = (JSONObject)jarray.opt(i);
				  ItemDetail itemDetail = new ItemDetail();
				  itemDetail.code = jObject.getString("bulletinId");
				  itemDetail.name = jObject.getString("title");
				  itemDetail.value = jObject.getString("effTime");
				  itemDetail.unit = jObject.getString("extTime");
				  // remark holds the 1-based position in the server's order, for example 1 for the
				  // first bulletin.
				  itemDetail.remark = String.valueOf(i+1);
				  itemDetails.add(itemDetail);
				  i++;
			  }
			  itemListResult.items = itemDetails;
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return itemListResult;
	  }

	  /**
	   * Reads settleList into SettleBills. settleAmount, settleFee and remitAmount pass through
	   * AmountUtil.formatAmount, and the other fields are copied as text.
	   */
	  public static SubItemList parseSettleList(String paramString) throws ApiException
	  {
		  SubItemList subItemList = new SubItemList();
		  ArrayList<SettleBill> settleBillList = new ArrayList<SettleBill>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(788, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  JSONArray jarray = jobject.getJSONArray("settleList");
			  int i = 0;
			  while(i<jarray.length()){
				  JSONObject jObject = (JSONObject)jarray.opt(i);
				  SettleBill settleBill = new SettleBill();
				  settleBill.settleId = jObject.getString("settleId");
				  settleBill.settleDate = jObject.getString("settleDate");
				  settleBill.settleAmount = AmountUtil.formatAmount(jObject.getString("settleAmount"));
				  settleBill.settleFee = AmountUtil.formatAmount(jObject.getString("settleFee"));
				  settleBill.settleStatus = jObject.getString("settleStatus");
				  settleBill.remitAmount = AmountUtil.formatAmount(jObject.getString("remitAmount"));
				  settleBill.totalResult = jObject.getString("totalResult");
				  // failMessage is optional and keeps its default when absent.
				  if (jObject.has("failMessage")){
					  settleBill.failMessage = jObject.getString("failMessage");
				  }
				  settleBillList.add(settleBill);
				  i++;
			  }
			  subItemList.subItems = settleBillList;
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return subItemList;
	  }
	  /**
	   * Reads paybackList into RecordItems: id goes to recordId, creditCardNo to recordTime, the
	   * formatted paybackAmount to recordName, createTime to recordType and status to
	   * recordRemark. A server error uses 788, the same number as parseSettleList.
	   */
	  public static RecordList parsePaybackList(String paramString) throws ApiException
	  {
		  RecordList recordList = new RecordList();
		  ArrayList<RecordItem> itemDetails = new ArrayList<RecordItem>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(788, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  JSONArray jarray = jobject.getJSONArray("paybackList");
			  int i = 0;
			  while(i<jarray.length()){
				  JSONObject jObject = (JSONObject)jarray.opt(i);
				  RecordItem recordItem = new RecordItem();
				  recordItem.recordId = jObject.getString("id");
				  recordItem.recordTime = jObject.getString("creditCardNo");
				  recordItem.recordName = AmountUtil.formatAmount(jObject.getString("paybackAmount"));
				  recordItem.recordType = jObject.getString("createTime");
				  recordItem.recordRemark = jObject.getString("status");
				  itemDetails.add(recordItem);
				  i++;
			  }
			  recordList.records = itemDetails;
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return recordList;
	  }


	  /**
	   * Reads orderList into ExtraItems, with eight fields required in every element.
	   */
	  public static ExtraItemList parseOrderList(String paramString) throws ApiException
	  {
		  ExtraItemList extraItemList = new ExtraItemList();
		  ArrayList<ExtraItem> itemDetails = new ArrayList<ExtraItem>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(786, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  JSONArray jarray = jobject.getJSONArray("orderList");
			  int i = 0;
			  while(i<jarray.length()){
				  JSONObject jObject = (JSONObject)jarray.opt(i);
				  ExtraItem extraItem = new ExtraItem();
				  extraItem.orderId = jObject.getString("orderId");
				  extraItem.externalId = jObject.getString("externalId");
				  extraItem.amount = jObject.getString("amount");
				  extraItem.pan = jObject.getString("pan");
				  extraItem.createTime = jObject.getString("createTime");
				  extraItem.status = jObject.getString("status");
				  extraItem.customerNo = jObject.getString("customerNo");
				  // haveSignPic is read with getBoolean, so a value that is neither a boolean nor
				  // a true/false string aborts the list with E000.
				  extraItem.haveSignPic = jObject.getBoolean("haveSignPic");
				  itemDetails.add(extraItem);
				  i++;
			  }
			  extraItemList.extraItems = itemDetails;
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return extraItemList;
	  }
	  
	  /**
	   * Reads questionList into TerminalInfos: qId goes to terminalNo, question to terminalName
	   * and answer to status.
	   */
	  public static TerminalInfoList parseQuestionList(String paramString) throws ApiException
	  {
		  TerminalInfoList terminalInfoList = new TerminalInfoList();
		  ArrayList<TerminalInfo> itemDetails = new ArrayList<TerminalInfo>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(833, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  JSONArray jarray = jobject.getJSONArray("questionList");
			  int i = 0;
			  while(i<jarray.length()){
				  JSONObject jObject = (JSONObject)jarray.opt(i);
				  TerminalInfo terminalInfo = new TerminalInfo();
				  terminalInfo.terminalNo = jObject.getString("qId");
				  terminalInfo.terminalName = jObject.getString("question");
				  terminalInfo.status = jObject.getString("answer");
				  itemDetails.add(terminalInfo);
				  i++;
			  }
			  terminalInfoList.terminals = itemDetails;
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return terminalInfoList;
	  }
	  
	  /**
	   * Copies a single transaction's fields from a flat object. Every field is required except
	   * authorizationCode, which becomes the empty string when absent.
	   */
	  public static TransactionDetail parseTransactionDetail(String paramString) throws ApiException
	  {
		  TransactionDetail transactionDetail = new TransactionDetail();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(801, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  transactionDetail.amount = jobject.getString("amount");
			  transactionDetail.pan = jobject.getString("pan");
			  transactionDetail.createTime = jobject.getString("createTime");
			  transactionDetail.status = jobject.getString("status");
			  transactionDetail.customerNo = jobject.getString("customerNo");
			  transactionDetail.transType = jobject.getString("transType");
			  transactionDetail.issuer = jobject.getString("issuer");
			  transactionDetail.posCati = jobject.getString("posCati");
			  transactionDetail.posBatch = jobject.getString("posBatch");
			  transactionDetail.cardType = jobject.getString("cardType");
			  transactionDetail.externalId = jobject.getString("externalId");
			  transactionDetail.customerOrderCode = jobject.getString("customerOrderCode");
			  transactionDetail.posRequestId = jobject.getString("posRequestId");
			  transactionDetail.creditStatus = jobject.getString("creditStatus");
			  transactionDetail.haveSignPic = jobject.getString("haveSignPic");
			  transactionDetail.uploadSignPicType = jobject.getString("uploadSignPicType");
			  transactionDetail.customerFee = jobject.getString("customerFee");
			  transactionDetail.responseCode = jobject.getString("responseCode");
			  transactionDetail.responseMessage = jobject.getString("responseMessage");
			  if (jobject.has("authorizationCode"))
			    transactionDetail.authorizationCode = jobject.getString("authorizationCode");
			  else
				  transactionDetail.authorizationCode = "";
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return transactionDetail;
	  }

	  /**
	   * Reads the merchant summary fields and their nested orderList. Only orderAmount, createTime
	   * and status are set on each ExtraItem, so its other fields keep their defaults, unlike the
	   * items built by parseOrderList.
	   */
	  public static IndexInfo parseMerchantSummary(String paramString) throws ApiException
	  {
		  IndexInfo indexInfo = new IndexInfo();
		  ArrayList<ExtraItem> extraItemList = new ArrayList<ExtraItem>();
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(774, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  indexInfo.customerShortName = jobject.getString("customerShortName");
			  indexInfo.customerNo = jobject.getString("customerNo");
			  indexInfo.unsettledAmount = jobject.getString("unsettledAmount");
			  indexInfo.transAmount = jobject.getString("transAmount");
			  indexInfo.transNum = jobject.getString("transNum");
			  indexInfo.settleInfo = jobject.getString("settleInfo");
			  indexInfo.settleDate = jobject.getString("settleDate");
			  JSONArray jarray = jobject.getJSONArray("orderList");
			  int i = 0;
			  while(i<jarray.length()){
				  JSONObject jObject = (JSONObject)jarray.opt(i);
				  ExtraItem extraItem = new ExtraItem();
				  extraItem.amount = jObject.getString("orderAmount");
				  extraItem.createTime = jObject.getString("createTime");
				  extraItem.status = jObject.getString("status");
				  extraItemList.add(extraItem);
				  i++;
			  }
			  indexInfo.orderList = extraItemList;
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E000");
		  }
		  return indexInfo;
	  }
	
	  /**
	   * Applies the same acceptance rule as parseSuccessMessage, reporting a server errCode under
	   * 792. It returns true only when msg is exactly SUCCESS, throws E001 for any other msg, and
	   * throws E002 for unparsable text or a missing msg.
	   */
	  public static boolean parseSuccessMessageStrict(String paramString)
			  throws ApiException
	  {
		  ErrorResponse err = checkForError(paramString);
		  if (err != null){
			  throw new ApiException(792, err.errCode);
		  }
		  try {
			  JSONObject jobject = new JSONObject(paramString);
			  if (!"SUCCESS".equals((String) jobject.get("msg"))){
				  throw new ApiException(33, "E001");
			  }else{
				  return true;
			  }
		  }catch (JSONException localJSONException){
			  throw new ApiException(33, "E002");
		  }
	  }
}
