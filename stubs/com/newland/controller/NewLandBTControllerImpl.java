// Stand-in for the Newland ME30 reader SDK's controller (not served here).
package com.newland.controller;

import android.content.Context;

public class NewLandBTControllerImpl implements NewLandBTController {
	private static NewLandBTControllerImpl instance;

	public static NewLandBTController getInstance(Context context) {
		if (instance == null) {
			instance = new NewLandBTControllerImpl();
		}
		return instance;
	}
}
