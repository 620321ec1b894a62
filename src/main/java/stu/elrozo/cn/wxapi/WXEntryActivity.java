/*
 * Declares no members of its own, so it inherits all behavior from AbsWXCallbackActivity
 * unchanged.
 */
package stu.elrozo.cn.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
