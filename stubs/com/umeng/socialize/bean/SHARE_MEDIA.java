/*
 * Stand-in for the UMeng social SDK (com.umeng.socialize, not served by any registry): the share
 * and sign-in platforms, each with the package name of the app that serves it on the device.
 */
package com.umeng.socialize.bean;

/**
 * Only these ten platforms; the SDK's enum lists many more, such as SMS and EMAIL.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    QZONE("com.tencent.mobileqq"),
    SINA("com.sina.weibo"),
    FACEBOOK("com.facebook.katana"),
    FACEBOOK_MESSAGER("com.facebook.orca"),
    LINE("jp.naver.line.android"),
    WHATSAPP("com.whatsapp"),
    MORE(null);

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    /** The package of the app that serves this platform; null for the system share sheet. */
    public String getAppPackage() {
        return appPackage;
    }
}
