/*
 * Stand-in for the UMeng social SDK's WeChat callback screen (com.umeng.socialize): the activity
 * WeChat opens with its results; subclasses hand the intent on.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;

/**
 * Empty, so nothing is done with WeChat's intent, while the SDK's activity hands it to its WeChat
 * handler.
 */
public class WXCallbackActivity extends Activity {
}
