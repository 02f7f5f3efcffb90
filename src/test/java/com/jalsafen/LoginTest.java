package com.jalsafen;

import android.app.Activity;

import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

	@Test
	public void seededMerchantLogsIn() throws Exception {
		Activity navi = login("demo", "demo1234");
		assertEquals(UINavi.class, navi.getClass());
		assertTrue(AppContext.isLoggedIn());
	}
}
