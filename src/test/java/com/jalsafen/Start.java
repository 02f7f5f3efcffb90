package com.jalsafen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.stub.ReplacementServer;
import com.jalsafen.zyt.ui.UIAppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app under Robolectric beside the replacement back end,
 * from the launcher screen through every screen it opens by itself, and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ReplacementServer server = ReplacementServer.start();
		Activity activity = Robolectric.buildActivity(UIAppStart.class).setup().get();
		for (int i = 0; i < 5 && activity != null; i++) {
			print(activity);
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			activity = open(shadowOf(activity).getNextStartedActivity());
		}
		server.stop();
	}

	/** Opens the activity that an intent names, as Android would; null when there is none. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			System.out.println(indent + "[" + ((EditText) view).getText() + "] " + ((EditText) view).getHint());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
