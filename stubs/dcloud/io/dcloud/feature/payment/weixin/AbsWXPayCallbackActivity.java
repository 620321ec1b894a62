// Stands in for the DCloud uni-app SDK's WeChat pay callback (io.dcloud feature weixin payment AAR,
// not on any Maven repository), which stu.elrozo.cn.wxapi.WXPayEntryActivity extends.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * A plain Activity: no payment can happen here, so it reports "未支付" (not paid) and finishes.
 */
public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXPayCallbackActivity", "WeChat pay callback: 未支付");
        Toast.makeText(this, "未支付", Toast.LENGTH_SHORT).show();
        finish();
    }
}
