package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalsafen.utils.bean.ItemDetail;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UIAppGongGaoMessageShow;

import java.util.ArrayList;

public class GongGaoService extends IntentService
{
	public GongGaoService()
	{
		super("GongGaoService");
	}
	private void showNotices(ArrayList<String> huancun)
	{
		Intent intent = new Intent(this,UIAppGongGaoMessageShow.class);
		intent.putStringArrayListExtra("huancun", huancun);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
		this.stopSelf();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		ArrayList<String> huancun = new ArrayList<String>();
		try
		{
			SharedPreferences spf = this.getSharedPreferences("config-info", Context.MODE_PRIVATE);
			String res = HttpClient.post(null,AppContext.getLoginToken(),"http://v.portal.example/customerapp/notice/getbulletinlist");
			ArrayList<ItemDetail> items = (ArrayList<ItemDetail>) ResponseParser.parseBulletinList(res).items;
			if (items == null)
			{
				this.stopSelf();
				return;
			}
			for (ItemDetail itemDetail : items)
			{
				String code = itemDetail.code;
				String ck = spf.getString(code, "");
				if (code.equals(ck))
				{
					//已阅读
				}
				else
				{
					huancun.add(code);
				}
			}
			if (huancun.size() > 0)
			{
				showNotices(huancun);
			}
			else
			{
				this.stopSelf();
			}
		}
		catch (ApiException e)
		{
		}
	}
}
