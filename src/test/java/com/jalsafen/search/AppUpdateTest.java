/*
 * Tests the in-app update from the merchant tab: the version check, the APK download to
 * AppPaths.apkFilePath, the install intent, forced updates that cannot be skipped, a download cut
 * short, one with no known length, and the check that runs in the background on start. Actions
 * that make the app exit are wrapped in expectExit, which turns the exit into a SecurityException
 * the test can catch.
 */
package com.jalsafen.search;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.AppTestBase;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.service.AppServiceUpdate;
import com.jalsafen.zyt.ui.UIAppStart;
import com.jalsafen.zyt.ui.UIAppUpdate;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AppUpdateTest extends AppTestBase {

	/** From the merchant tab, taps "check update" (its fifth entry). */
	private static Activity checkUpdate() throws Exception {
		Activity navi = login("demo", "demo1234");
		navi.findViewById(R.id.tab3_merchant).performClick();
		Activity merchant = SearchTabTest.tab();
		((ListView) merchant.findViewById(R.id.merchant_funcs_list_listview)).performItemClick(null, 4, 4);
		return merchant;
	}

	/** ActivityStack.exitApp ends the process: here the exit becomes an exception that the test sees. */
	private static void expectExit(Runnable action) {
		// checkPermission allows everything so the rest of the app runs as usual, while checkExit
		// throws so a System.exit call ends in a SecurityException.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
			// fail throws an AssertionError, not a SecurityException, so the catch below does not
			// swallow it.
			fail("the app did not exit");
		} catch (SecurityException e) {
		} finally {
			// The manager is removed even on failure, so later tests run without it.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		Activity update = next(checkUpdate());
		assertEquals(UIAppUpdate.class, update.getClass());
		// "以后再说" (later) on this button shows the update can be skipped; in the forced case this
		// button exits instead.
		assertEquals("以后再说", ((TextView) update.findViewById(R.id.nextOrExit_btn)).getText().toString());
		update.findViewById(R.id.update_btn).performClick();
		waitUntil(() -> update.findViewById(R.id.install_btn_75).isEnabled());
		assertArrayEquals(server.apk, Files.readAllBytes(Paths.get(AppPaths.apkFilePath)));
		expectExit(() -> update.findViewById(R.id.install_btn_75).performClick());
		// The install intent is recorded even though the exit then threw, so the activity was
		// started before the exit.
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(AppPaths.apkFilePath, install.getData().getPath());
	}

	@Test
	public void sameVersionIsCurrent() throws Exception {
		// The test name says this version is the same as the server's, so no update screen opens,
		// only the toast.
		AppContext.appVersion = "1.1.0";
		checkUpdate();
		waitForToast("已是最新版本");
	}

	@Test
	public void forcedUpdateCannotBeSkipped() throws Exception {
		// An older installed version gets the forced-update message, and its nextOrExit button
		// exits the app.
		AppContext.appVersion = "0.9";
		Activity update = next(checkUpdate());
		assertEquals("发现新版本，须升级后才能继续使用", ((TextView) update.findViewById(R.id.updateTips)).getText().toString());
		expectExit(() -> update.findViewById(R.id.nextOrExit_btn).performClick());
	}

	@Test
	public void downloadFailingMidwayIsReported() throws Exception {
		// The APK the server sends is cut to half its bytes, so the download stops short.
		server.apk = Arrays.copyOf(server.apk, server.apk.length / 2);
		Activity update = next(checkUpdate());
		update.findViewById(R.id.update_btn).performClick();
		waitForToast("网络不好，请稍后重试");
		// The partial file is deleted and the install button stays disabled.
		assertFalse(new File(AppPaths.apkFilePath).exists());
		assertFalse(update.findViewById(R.id.install_btn_75).isEnabled());
		update.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(update.isFinishing());
	}

	@Test
	public void downloadOfUnknownLengthCompletes() throws Exception {
		server.seed.getJSONObject("app").put("size", 0); // sent in chunks, with no Content-Length
		Activity update = next(checkUpdate());
		update.findViewById(R.id.update_btn).performClick();
		waitUntil(() -> update.findViewById(R.id.install_btn_75).isEnabled());
		assertArrayEquals(server.apk, Files.readAllBytes(Paths.get(AppPaths.apkFilePath)));
	}

	@Test
	public void startChecksInTheBackground() throws Exception {
		Activity start = Robolectric.buildActivity(UIAppStart.class).setup().get();
		// The update service that UIAppStart started is built and its intent handled at once; it
		// then starts UIAppUpdate.
		Robolectric.buildIntentService(AppServiceUpdate.class, shadowOf(start).getNextStartedService()).create().handleIntent();
		assertEquals(UIAppUpdate.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
