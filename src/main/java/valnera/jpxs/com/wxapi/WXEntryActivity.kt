/*
 * Inherits all WeChat callback handling unchanged from Umeng's WXCallbackActivity base class.
 */
package valnera.jpxs.com.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity() {
}
