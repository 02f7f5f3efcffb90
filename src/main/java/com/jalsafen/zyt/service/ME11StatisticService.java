/*
 * Decides whether to upload the app's message send and retry counters, then resets the tracking
 * window. shouldReport checks whether the share of successful sends is above 0.3. If it is,
 * onHandleIntent posts all four counters unless they are all zero; otherwise it stamps the send
 * time and clears the counters without posting. A failed post sets the send time to 0 instead of
 * clearing the counters.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;

import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.MathUtil;

import java.util.HashMap;
import java.util.Map;

public class ME11StatisticService extends IntentService
{
	
	// 成功次数占比是否超过 0.3
	private boolean shouldReport()
	{
		int rc = AppContext.getSendSuccessCount();
		int rfc = AppContext.getSendFailCount();
		try
		{
			
			Double y = Double.parseDouble("0.3");
			Double success = Double.valueOf(String.valueOf(rc));
			Double fail = Double.valueOf(String.valueOf(rfc));
			Double total = MathUtil.add(success, fail);
			// Success share of all sends: for example, 4 successes and 6 failures give 0.4, which
			// is above 0.3, so it reports; 3 and 7 give 0.3, which is not above it. Any exception
			// here returns false.
			Double lv = Double.valueOf(MathUtil.divide(success, total, 2));
			if (lv > y)
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
		
	}
	
	public ME11StatisticService()
	{
		super("ME11StatisticService");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (this.shouldReport())
		{
			try
			{
				int brc = AppContext.getRetrySuccessCount();
				int brfc = AppContext.getRetryFailCount();
				int rc = AppContext.getSendSuccessCount();
				int rfc = AppContext.getSendFailCount();
				// When every counter is zero there is nothing to send, so only the window start is
				// reset.
				if (brc == 0 && brfc == 0 && rc == 0 && rfc == 0)
				{
					//重置开始发送时间
					AppContext.setMsgSendTime(this, System.currentTimeMillis());
				}
				else
				{
					//发送数据
					Map<String, String> args = new HashMap<String, String>();
					args.put("di", AppContext.getDeviceUid());
					args.put("ot", "ANDROID");
					args.put("cn", AppContext.getCustomerNo());
					args.put("rc", String.valueOf(brc));
					args.put("rfc", String.valueOf(brfc));
					args.put("sc", String.valueOf(rc));
					args.put("sfc", String.valueOf(rfc));
					args.put("sv", AppContext.appVersion);
					String res = HttpClient.post(args, "", "http://app.vendor.example/mes/masc/sm");
					if (ResponseParser.isSuccessCode(res))
					{
						//成功后，重置发送时间，并且清空次数数据
						AppContext.setMsgSendTime(this, System.currentTimeMillis());
						AppContext.resetCounters(this);
					}
					else
					{
						AppContext.setMsgSendTime(this, 0L);
						//失败后，发送时间设为0
					}
				}
			}
			catch (ApiException e)
			{
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			//直接重置发送时间，并且清空数据
			AppContext.setMsgSendTime(this, System.currentTimeMillis());
			AppContext.resetCounters(this);
		}
		this.stopSelf();
	}
	
}
