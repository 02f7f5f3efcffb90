/*
 * Update screen opened with the extras isForce and URL. The choice buttons either leave, exiting
 * the whole app when the update is forced, or start a download that swaps the choice layout for a
 * progress layout. downloadApk copies the resolved address into AppPaths.apkFilePath on its own
 * thread and reports to the probar handler, which updates the bar and enables install at 100
 * percent. Cancelled and failed downloads both go through deleteApk, whose flag also stops the
 * copy loop. AppContext.bindFlag stays true from onCreate until onStop.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ydzf.R;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.util.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UIAppUpdate extends Activity implements View.OnClickListener {

	private LinearLayout choiceLayout, dnldLayout;
	private Button nextOrExitBtn, updateBtn, cancelBtn, installBtn;
	private TextView updateTips, fileSize, percentage;
	private ProgressBar bar;
	/**
	 * While isDownloading is true the back key does nothing; cancalDlnd is read by the download
	 * thread and set by deleteApk.
	 */
	private boolean isForce = false, isDownloading = false,
			cancalDlnd = false;
	private String URL;
	/**
	 * what 1 carries the percent in arg1 and a "done/total" size text in obj, shown as "0M/0M"
	 * when obj is null. what 2 reports a failure and clears isDownloading, while the download
	 * layout stays visible.
	 */
	private Handler probar = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1: {
				bar.setProgress(msg.arg1);
				String fileSizeSplit = (msg.obj == null) ? "0M/0M"
						: (String) msg.obj;
				fileSize.setText(fileSizeSplit);
				percentage.setText(msg.arg1 + "%");
				if (msg.arg1 == 100) {
					installBtn.setEnabled(true);
				}
				break;
			}
			case 2: {
				isDownloading = false;
				UiHelper.showToast(UIAppUpdate.this, getString(R.string.error_net));
				break;
			}
			default:
				break;
			}
		};
	};

	private void initViews() {
		choiceLayout = (LinearLayout) findViewById(R.id.layout_choice_01);
		dnldLayout = (LinearLayout) findViewById(R.id.layout_dnld_01);
		updateTips = (TextView) findViewById(R.id.updateTips);
		nextOrExitBtn = (Button) findViewById(R.id.nextOrExit_btn);
		updateBtn = (Button) findViewById(R.id.update_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn_98);
		installBtn = (Button) findViewById(R.id.install_btn_75);

		nextOrExitBtn.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		installBtn.setOnClickListener(this);

		bar = (ProgressBar) findViewById(R.id.apk_dlnd_progress);
		fileSize = (TextView) findViewById(R.id.file_size);
		percentage = (TextView) findViewById(R.id.percentage);

	}

	/**
	 * Lets the download thread reach the UI thread; arg1 carries the percent.
	 */
	private void sendMsg(Handler hdr, int what, Object obj, int arg1) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		msg.arg1 = arg1;
		hdr.sendMessage(msg);
	}

	/**
	 * forceUpdate and optionalUpdate differ only in button label, tip text and colour; onCreate
	 * picks one of them from isForce.
	 */
	private void forceUpdate() {
		nextOrExitBtn.setText(R.string.app_update_btn_exit);
		updateTips.setText(R.string.app_update_force);
		updateTips.setTextColor(Color.RED);
	}

	private void optionalUpdate() {
		nextOrExitBtn.setText(R.string.app_update_btn_next);
		updateTips.setText(R.string.app_update_optional);
		updateTips.setTextColor(Color.BLACK);
	}

	/**
	 * isDownloading is set here, before the thread starts, so back is blocked from the first
	 * moment.
	 */
	private void createProgressBar() {
		isDownloading = true;
		updateTips.setVisibility(View.GONE);
		RelativeLayout barlayout = (RelativeLayout) findViewById(R.id.layout_progress);
		barlayout.setVisibility(View.VISIBLE);
		choiceLayout.setVisibility(View.GONE);
		dnldLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * A forced update closes every activity on ActivityStack instead of only this one.
	 */
	private void updateLogout() {
		if (isForce) {
			ActivityStack.getInstance().exitApp();
		} else {
			finish();
		}
	}

	private void downloadApk() {
		final Handler pMSG = probar;
		
		new Thread() {
			// The streams are thread fields so the catch block can close whichever one was opened.
			InputStream inStr= null;
			FileOutputStream outFile = null;

			public void run() {
				
				try {
					// The stored address is resolved through HttpClient.redirect before the
					// connection opens.
					final URL url = new URL(HttpClient.redirect(URL));
					final HttpURLConnection hConn = (HttpURLConnection) url
							.openConnection();
					hConn.connect();
					int fileLength = hConn.getContentLength();
					// The total size is formatted once with two decimals; for example, 5,242,880
					// bytes gives "5.00".
					final double fileSizeMb = (double) fileLength / (1024 * 1024);
					final String moSb = String.format("%.2f", fileSizeMb);
					inStr = hConn.getInputStream();
					outFile = new FileOutputStream(prepareApkFile());
					int totalSize = 0;
					byte[] buf = new byte[1024];

					// With a declared length of 2048 and 1024-byte reads, the first pass reports
					// 50 percent. The second pass reaches 2048, sends the final 100 message and
					// leaves the loop.
					while (!cancalDlnd) {
						int sizex = inStr.read(buf);
						// The end of the stream completes a download of unknown length; before a
						// declared length it is a failed download.
						if (sizex < 0 && fileLength >= 0) {
							throw new IOException("download ended early");
						} else if (sizex < 0) {
							fileLength = totalSize;
							sizex = 0;
						}
						totalSize += sizex;
						final double allSizeMb = (double) totalSize / (1024 * 1024);
						String mo1Sa = String.format("%.2f", allSizeMb);
						StringBuilder sb = new StringBuilder(mo1Sa);
						sb.append("M");
						sb.append("/");
						sb.append(moSb);
						sb.append("M");
						sendMsg(pMSG, 1, sb.toString(),
								(int) ((float) totalSize / fileLength * 100));
						outFile.write(buf, 0, sizex);
						// The final message shows the total on both sides of the slash.
						if (totalSize == fileLength) {
							StringBuilder sb1 = new StringBuilder(moSb);
							sb1.append("M");
							sb1.append("/");
							sb1.append(moSb);
							sb1.append("M");
							sendMsg(pMSG, 1, sb1.toString(), 100);
							break;
						}
					}
					outFile.flush();
					inStr.close();
					outFile.close();
				} catch (Exception e) {
					try {
						if (inStr != null)
							inStr.close();
						if (outFile != null)
							outFile.close();
					} catch (IOException mSb) {
					}
					deleteApk();
					sendMsg(pMSG, 2, null, 0);
				}

			}
		}.start();

	}

	private void installApk() {
		File file = new File(AppPaths.apkFilePath);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + file.toString()),
					"application/vnd.android.package-archive");
			startActivity(intent);
			ActivityStack.getInstance().exitApp();
		}
	}

	private void deleteApk() {
		// stops a running download loop
		cancalDlnd = true;
		File file = new File(AppPaths.apkFilePath);
		if (file.exists()) {
			file.delete();
		}

	}

	/**
	 * Creates the update directory if needed; the FileOutputStream opened on the returned file
	 * replaces any earlier content.
	 */
	private File prepareApkFile() {
		File aDir = new File(AppPaths.appUpdateDir);
		if (!aDir.exists()) {
			aDir.mkdirs();
		}
		return new File(AppPaths.apkFilePath);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nextOrExit_btn: {
			updateLogout();
			break;
		}
		case R.id.update_btn: {
			// First-start is cleared as soon as the update is accepted, before the download
			// finishes.
			AppContext.setFirstStart(this, false);
			createProgressBar();
			downloadApk();
			break;
		}
		case R.id.cancel_btn_98: {
			deleteApk();
			updateLogout();
			break;
		}
		case R.id.install_btn_75: {
			installApk();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_update);
		AppContext.bindFlag=true;

		initViews();

		Bundle bundle = this.getIntent().getExtras();
		// A missing isForce extra reads as false.
		isForce = bundle.getBoolean("isForce");
		URL = bundle.getString("URL");
		if (isForce) {
			forceUpdate();
		} else {
			optionalUpdate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside a download, updateLogout runs and the key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isDownloading) {
				return true;
			} else {
				updateLogout();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// Cleared whenever the screen stops, including when the installer takes over.
		AppContext.bindFlag=false;
		super.onStop();
	}

}
