/*
 * Declares no members of its own, so it inherits all behavior from AbsWXPayCallbackActivity
 * unchanged.
 */
package stu.elrozo.cn.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
