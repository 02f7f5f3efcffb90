/*
 * Takes the C821 through the shared reader path: choose and bind it, pick it on its Bluetooth
 * search screen, initialise it, run its key test, then check on a fresh login that the server
 * knows it is bound.
 */
package com.jalsafen.readers;

import android.app.Activity;

import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.InitializationCenterm;
import com.jalsafen.zyt.centerm.KeyTestCenterm;

import org.junit.Test;

public class CentermTest extends ReaderTestBase {

	@Test
	public void c821IsBoundInitialisedAndKeyTested() throws Exception {
		Activity bind = chooseToBind("C821");
		Activity search = opened(BtSearchCenterm.class);
		search(search, "C821");
		back(bind, search);
		bindAndInitialise(bind, InitializationCenterm.class);
		keyTest(KeyTestCenterm.class);
		assertBoundOnServer();
	}
}
