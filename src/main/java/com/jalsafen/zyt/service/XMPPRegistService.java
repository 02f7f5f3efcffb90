/*
 * Registers the number from getXunNumber with the messaging server and stores in AppContext's xir
 * flag whether that worked. With no number, the flag is set to false without a request; an
 * exception leaves the flag unchanged.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.app.AppContext;

import java.util.HashMap;
import java.util.Map;

public class XMPPRegistService extends IntentService
{
	
	public XMPPRegistService()
	{
		super("XMPPRegistService");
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
			String xnumber = AppContext.getXunNumber();
			if (!TextUtils.isEmpty(xnumber))
			{
				Map<String, String> args = new HashMap<String, String>();
				args.put("di", xnumber);
				args.put("p", "android");
				args.put("c", AppContext.getCustomerNo());
				args.put("oc", AppContext.getOperatorCode());
				args.put("lk", AppContext.getLoginKey());
				args.put("pm", AppContext.getDeviceUid());
				// The login key is both a form field and the key argument of the post. The flag
				// takes the quiet success check, so a failed reply sets it to false.
				String res = HttpClient.post(args, AppContext.getLoginKey(), "http://app.vendor.example/mes/xpc/xpr");
				boolean b = ResponseParser.isSuccessCodeQuiet(res);
				AppContext.setXirFlag(this, b);
			}
			else
			{
				AppContext.setXirFlag(this, false);
			}
		}
		catch (ApiException e)
		{
		}
		catch (Exception e)
		{
		}
		this.stopSelf();
	}
	
}
