/*
 * A Robolectric test of the first launches. The splash screen starts nothing within 1000 ms but
 * opens the introduction by 1600 ms. Once the introduction is passed, a second launch goes
 * straight to login. Start.open and AppTestBase.openFromIntroduction play the parts of Android and
 * the user.
 */
package com.jalsafen;

import android.app.Activity;
import android.content.Intent;

import com.jalsafen.zyt.ui.UIAppStart;
import com.jalsafen.zyt.ui.UIIntroduction;
import com.jalsafen.zyt.ui.UILogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshInstallOpensTheIntroductionAfterTheSplashThenLogin() throws Exception {
		UIAppStart start = Robolectric.buildActivity(UIAppStart.class).setup().get();
		// Idling the main looper moves the clock on so delayed posts run; after 1000 ms, nothing
		// should have started yet.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(start).getNextStartedActivity());
		// Another 600 ms, 1600 ms in all, must be enough for the splash to start the next screen.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Activity intro = Start.open(shadowOf(start).getNextStartedActivity());
		assertEquals(UIIntroduction.class, intro.getClass());
		AppTestBase.openFromIntroduction(intro);
		// A second launch is expected to open login, so passing the introduction must change what
		// the splash opens.
		start = Robolectric.buildActivity(UIAppStart.class).setup().get();
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		// Only the intent's target class is checked; the login screen is not built.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(UILogin.class.getName(), next.getComponent().getClassName());
	}
}
