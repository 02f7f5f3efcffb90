/*
 * Reports this device's details (model, screen size, OS version, carrier, network type and app
 * version) to the server and records success in AppContext. onHandleIntent builds the form fields,
 * taking the two values read from system services from getCarrierCode and getNetworkType. It posts
 * them with the login token and sets the piu flag only when the parsed result key is "SUCCESS".
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.app.AppContext;

import java.util.HashMap;
import java.util.Map;

public class DevStatcSrvc extends IntentService
{
	
	private String getNetworkType()
	{
		// Stays "NULL" when there is no active network or when its type is neither Wi-Fi nor
		// mobile.
		String ret = "NULL";
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = manager.getActiveNetworkInfo();
		if (net != null)
		{
			if (net.getType() == ConnectivityManager.TYPE_WIFI)
			{
				ret = "WIFI";
			}
			else if (net.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				ret = "GPRS";
			}
		}
		return ret;
		
	}
	
	public String getCarrierCode()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null subscriber ID gives a null carrier value; a known prefix maps to "01" through
		// "03", and any other ID maps to "04".
		String code = telephonyManager.getSubscriberId();
		if (code == null)
		{
			return null;
		}
		if (code.startsWith("46000") || code.startsWith("46002"))
		{
			return "01";//中国移动
		}
		else if (code.startsWith("46001"))
		{
			return "02";//中国联通
		}
		else if (code.startsWith("46003"))
		{
			return "03";//中国电信
		}
		
		
		return "04"; //其他 
	}
	
	public DevStatcSrvc()
	{
		super("DevStatcSrvc");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			Map<String, String> args = new HashMap<String, String>();
			args.put("externalId", AppContext.getDeviceUid());
			args.put("deviceModel", android.os.Build.MODEL);
			args.put("resolution", AppContext.getDisplayWidth() + "x" + AppContext.getDisplayHeight());
			args.put("operSys", "android");
			args.put("osVersion", Build.VERSION.RELEASE);
			args.put("customerNo", AppContext.getCustomerNo());
			args.put("carrier", getCarrierCode());
			args.put("networkType", getNetworkType());
			args.put("versionCode", AppContext.appVersion);
			String res = HttpClient.post(args, AppContext.getLoginToken(), "http://v.portal.example/customerapp/cfg/setphoneinfo");
			if ("SUCCESS".equals(ResponseParser.parseResultOptionalReason(res).key))
			{
				AppContext.setPiuFlag(this, true);
			}
		}
		catch (ApiException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
		}
		this.stopSelf();
	}
}
