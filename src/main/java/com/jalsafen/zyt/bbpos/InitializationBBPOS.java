package com.jalsafen.zyt.bbpos;

import android.app.Activity;

/**
 * M1210 刷卡器初始化。
 */
public class InitializationBBPOS extends Activity {
}
