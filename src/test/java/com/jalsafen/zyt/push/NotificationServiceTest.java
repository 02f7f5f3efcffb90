package com.jalsafen.zyt.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.ReplacementServer;
import com.jalsafen.stub.XmppServer;
import com.jalsafen.ydzf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /** Runs the main looper and polls until the value is there (not null, not false). */
    private static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.call();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void registersReceivesNotificationAndReconnects() throws Exception {
        XmppServer server = ReplacementServer.start().xmpp;
        Robolectric.buildService(NotificationService.class).create();

        // the client registers (xun/xup) and logs in: the server can reach the xun user
        String id = await(() -> server.push(AppContext.getXunNumber(), "到账通知", "收款100.00元"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = await(() -> shadowOf(manager).getAllNotifications().stream().findFirst().orElse(null));
        assertEquals("到账通知", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotiDetailActivity detail = Robolectric.buildActivity(NotiDetailActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("收款100.00元", ((TextView) detail.findViewById(R.id.text_noti_08)).getText().toString());
        assertTrue(await(() -> server.acks.contains(id)));

        // dropped: ReconnectThread logs in again with the same account after 10 s
        server.drop(AppContext.getXunNumber());
        await(() -> server.push(AppContext.getXunNumber(), "t", "m"));
    }
}
