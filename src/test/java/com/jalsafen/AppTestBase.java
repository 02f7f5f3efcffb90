package com.jalsafen;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.ReplacementServer;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.UIAppStart;
import com.jalsafen.zyt.ui.UIIntroduction;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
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

	/** Signs on the pad and confirms; returns the order list the sign screen opens. */
	protected static Activity sign(Activity signScreen) throws Exception {
		View pad = signScreen.findViewById(R.id.sign_pad);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, 40, 0));
		signScreen.findViewById(R.id.sign_ok).performClick();
		return next(signScreen);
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

	/**
	 * Starts the app as the launcher does and returns the screen it opens after the splash; on a fresh install
	 * that is the introduction, which is passed with its open button.
	 */
	protected static Activity launch() throws Exception {
		Activity first = next(Robolectric.buildActivity(UIAppStart.class).setup().get());
		if (!(first instanceof UIIntroduction)) {
			return first;
		}
		openFromIntroduction(first);
		return next(first);
	}

	/** On the introduction, goes to its last page and presses its open button. */
	static void openFromIntroduction(Activity intro) {
		intro.findViewById(R.id.five).performClick();
		ShadowLooper.idleMainLooper();
		intro.findViewById(R.id.welcome_open).performClick();
	}

	/** From the start, logs in on UILogin as a user would and returns the screen it opens. */
	protected static Activity login(String user, String password) throws Exception {
		Activity login = launch();
		type(login, R.id.login_username_et_001, user);
		type(login, R.id.login_pwd_et_001, password);
		login.findViewById(R.id.login_btn_001).performClick();
		return next(login);
	}

	/** Runs the service the app started last of this class, as Android would. */
	protected static Service run(Class<? extends Service> service) throws Exception {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
		assertNotNull(service.getName() + " not started", intent);
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}
}
