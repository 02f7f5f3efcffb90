package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.jalsafen.AppTestBase;
import com.jalsafen.Start;
import com.jalsafen.ydzf.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

public class RaiseLimitTest extends AppTestBase {

	/** 无刷卡器的特约商户在 iShua 页申请提额：拍三张照片提交，再查时是审核中 */
	@Test
	public void requestWithPhotosThenState() throws Exception {
		Activity navi = login("shop", "shop1234");
		Activity tools = Start.open(shadowOf(shadowOf(((TabActivity) navi).getTabHost()).getSpecByTag("TOOL")).getContentAsIntent());
		tools.findViewById(R.id.tool_function_ishua).performClick();
		Activity ishua = next(tools);
		ListView menu = (ListView) ishua.findViewById(R.id.list1);
		shadowOf(menu).performItemClick(2);
		Activity request = next(ishua);
		for (int id : new int[] { R.id.rl_pic_positive, R.id.rl_pic_contrary, R.id.rl_pic_holder }) {
			request.findViewById(id).performClick();
			Intent camera = shadowOf(request).getNextStartedActivity();
			File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
			shadowOf(request).receiveResult(camera, Activity.RESULT_OK, null);
		}
		request.findViewById(R.id.rl_submit_bt).performClick();
		waitForToast(request.getString(R.string.raise_limit_sent));
		shadowOf(menu).performItemClick(2);
		waitForToast(ishua.getString(R.string.raise_limit_not_complete));
	}
}
