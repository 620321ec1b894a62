// Stands in for the DCloud uni-app SDK's WeChat login callback (io.dcloud feature weixin oauth AAR,
// not on any Maven repository), which stu.elrozo.cn.wxapi.WXEntryActivity extends.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * A plain Activity: no WeChat SDK is present, so the callback logs and finishes at once.
 */
public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXCallbackActivity", "WeChat login callback: no WeChat SDK, nothing to do");
        finish();
    }
}
