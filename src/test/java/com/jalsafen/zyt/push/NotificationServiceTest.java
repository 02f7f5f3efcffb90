package com.jalsafen.zyt.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.jalsafen.AppTestBase;
import com.jalsafen.app.AppContext;
import com.jalsafen.stub.XmppServer;
import com.jalsafen.ydzf.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationServiceTest extends AppTestBase {

	@Test
	public void loggedInUserGetsPushNotificationAndReconnects() throws Exception {
		Activity navi = login("demo", "demo1234");
		// UINavi starts the service; Robolectric only records the start, so create it as Android would
		Intent start = shadowOf(navi).getAllStartedServices().stream()
				.filter(i -> i.getComponent().getClassName().equals(NotificationService.class.getName())).findFirst().get();
		Robolectric.buildService(NotificationService.class, start).create();

		// it registers the xun account and logs in; the server then reaches that user
		XmppServer xmpp = server.xmpp;
		String[] id = new String[1];
		waitUntil(() -> (id[0] = xmpp.push(AppContext.getXunNumber(), "到账通知", "收款100.00元")) != null);
		NotificationManager manager = navi.getSystemService(NotificationManager.class);
		waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("到账通知", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Activity detail = Robolectric.buildActivity(NotiDetailActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		assertEquals("收款100.00元", ((TextView) detail.findViewById(R.id.text_noti_08)).getText().toString());
		waitUntil(() -> xmpp.acks.contains(id[0]));

		// dropped by the server: ReconnectThread logs in again with the same account after 10 s
		xmpp.drop(AppContext.getXunNumber());
		Thread.sleep(10000);
		waitUntil(() -> xmpp.push(AppContext.getXunNumber(), "t", "m") != null);
	}
}
