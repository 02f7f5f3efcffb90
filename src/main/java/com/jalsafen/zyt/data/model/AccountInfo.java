/*
 * Mutable holder whose public fields are filled during registration. provinceCodes is fixed-size
 * through Arrays.asList and has 32 entries: an empty string at index 0 and 31 two-digit codes.
 */
package com.jalsafen.zyt.data.model;

import java.util.Arrays;
import java.util.List;

/** 注册三步中填写的商户资料。 */
public class AccountInfo {
	/** 省份代码，下标与省份下拉框的位置一致，0 为“请选择” */
	public static List<String> provinceCodes = Arrays.asList("", "11", "12", "13", "14", "15", "21", "22", "23", "31",
			"32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61",
			"62", "63", "64", "65");

	public String customerName;
	public String userName;
	public String idCard;
	public String idCardAddress;
	public String positivePicPath;
	public String contraryPicPath;
	public String holderPicPath;
	public String bankCode;
	public String bankName;
	public String provinceCode;
	public String cityCode;
	public String branchKeyword;
	public String branchCode;
	public String branchName;
	public String cardNumber;
	public String phoneNumber;
	public String loginPassword;
}
