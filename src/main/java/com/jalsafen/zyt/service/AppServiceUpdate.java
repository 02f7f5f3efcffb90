/*
 * Asks the server on a worker thread whether the app must be updated and, if so, opens the update
 * screen. onHandleIntent fills the request from AppContext values and runs it through
 * AppUpdateQuery. Only a reply whose reserve1 is "00" reaches handleUpdate, which sets the auth
 * time and may call startUpdate to launch UIAppUpdate with the URL and the force flag.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.jalsafen.utils.model.request.RequestUpdateApp;
import com.jalsafen.utils.model.response.ResponseUpdateAppBean;
import com.jalsafen.utils.service.AppUpdateQuery;
import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UIAppUpdate;

public class AppServiceUpdate extends IntentService
{

	private void handleUpdate(ResponseUpdateAppBean res)
	{
		// A forced update clears the stored auth time to 0, while the optional update and the
		// no-update cases stamp it with the current time; any other updateType changes nothing.
		if ("2".equals(res.updateType))
		{
			//强制升级
			AppContext.setAuthTime(this, 0l);
			this.startUpdate(true, res.url);

		}
		else if ("1".equals(res.updateType))
		{
			//非强制升级
			AppContext.setAuthTime(this, System.currentTimeMillis());
			this.startUpdate(false, res.url);
		}
		else if ("0".equals(res.updateType))
		{
			//不升级
			AppContext.setAuthTime(this, System.currentTimeMillis());
		}
	}
	
	public AppServiceUpdate()
	{
		super("AppServiceUpdate");
	}
	
	private void startUpdate(boolean isForce, String res)
	{
		try
		{
			// Waits three seconds before showing the update screen; an interrupt just cuts the
			// wait short.
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
		}
		Intent intent = new Intent();
		intent.putExtra("URL",res);
		intent.putExtra("isForce",isForce);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this, UIAppUpdate.class);
		this.startActivity(intent);
		this.stopSelf();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		RequestUpdateApp ru = new RequestUpdateApp();
		ru.setAppInfo(AppContext.appVersion,null,null,null,null,null,null);
		ru.field5 = AppContext.getDeviceUid();
		ru.loginKey = AppContext.getLoginKey();
		ru.macKey = AppContext.getMacKey();
		ru.operatorCode = AppContext.getOperatorCode();
		AppUpdateQuery aus = new AppUpdateQuery();
		try
		{
			ResponseUpdateAppBean res = aus.execute(ru);
			if ("00".equals(res.reserve1))
			{
				handleUpdate(res);
			}
		}
		catch (NetworkException e)
		{
			Log.e("AppServiceUpdate", "update check network error", e);
		}
		catch (Exception e)
		{
			Log.e("AppServiceUpdate", "update check failed", e);
		}
		
		
	}
	
}
