package com.jalsafen;

import android.app.Activity;
import android.widget.EditText;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.ReplacementServer;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.UIAppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the replacement back end runs beside the app; helpers act as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** A fresh app process: what AppContext keeps in statics from an earlier test in this JVM is dropped. */
	@Before
	public void freshProcess() {
		AppContext.progressWidget = null;
		AppContext.loadingWidget = null;
		AppContext.bbposBtController = null;
		AppContext.scanFlag = AppContext.cardReaderFlag = AppContext.syncFlag = false;
	}

	@After
	public void clearReader() {
		for (String p : new String[] { "ydzf.card.track2", "ydzf.card.ic", "ydzf.card.pin", "ydzf.reader.error" }) {
			System.clearProperty(p);
		}
	}

	/** Runs the main looper until the condition holds (background threads post their results). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the activity to start another one and opens it, as Android would. */
	protected static Activity next(final Activity from) throws Exception {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Start.open(shadowOf(from).getNextStartedActivity());
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(final String text) throws Exception {
		waitUntil(() -> ShadowToast.showedToast(text));
	}

	/** Taps into the field and types the text. */
	protected static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** Starts the app as the launcher does and returns the screen it opens after the splash. */
	protected static Activity launch() throws Exception {
		return next(Robolectric.buildActivity(UIAppStart.class).setup().get());
	}

	/** From the start, logs in on UILogin as a user would and returns the screen it opens. */
	protected static Activity login(String user, String password) throws Exception {
		Activity login = launch();
		type(login, R.id.login_username_et_001, user);
		type(login, R.id.login_pwd_et_001, password);
		login.findViewById(R.id.login_btn_001).performClick();
		return next(login);
	}
}
