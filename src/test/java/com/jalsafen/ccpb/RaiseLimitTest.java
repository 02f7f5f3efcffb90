/*
 * Drives a limit-raise request from the iShua page for a merchant without a reader. Three photos
 * are supplied through camera results, the request is submitted, and asking again reports it as
 * under review.
 */
package com.jalsafen.ccpb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalsafen.readers.ReaderTestBase;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.RaiseLimitRequest;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

public class RaiseLimitTest extends ReaderTestBase {

	/** 没有绑定刷卡器的特约商户（9998）在 iShua 页申请提额：拍三张照片提交，再查时是审核中 */
	@Test
	public void requestWithPhotosThenState() throws Exception {
		Activity tools = tools();
		// Empties the queue of activities the tools screen started so far, so only screens started
		// by later taps are inspected.
		while (shadowOf(tools).getNextStartedActivity() != null) {
		}
		tools.findViewById(R.id.tool_function_ishua).performClick();
		Activity ishua = opened(IshuaFunc.class);
		tap(ishua, R.id.list1, "提升限额");
		Activity request = opened(RaiseLimitRequest.class);
		for (int id : new int[] { R.id.rl_pic_positive, R.id.rl_pic_contrary, R.id.rl_pic_holder }) {
			request.findViewById(id).performClick();
			Intent camera = shadowOf(request).getNextStartedActivity();
			// The result carries a null data intent, so the photo is written first to the
			// EXTRA_OUTPUT path the screen asked the camera to use.
			File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
			shadowOf(request).receiveResult(camera, Activity.RESULT_OK, null);
		}
		request.findViewById(R.id.rl_submit_bt).performClick();
		waitForToast("提额申请已提交，请等待审核");
		tap(ishua, R.id.list1, "提升限额");
		waitForToast("提额资料正在审核中，请耐心等待");
	}
}
