/*
 * Declares a chained analytics reporter together with the event ids it reports. An implementation
 * receives an optional string map of extra data, such as the one
 * AnalyticDataKeys.Builder.getDataKeys returns, and an event id through the two setters. Both
 * setters return the manager so the calls can chain, and trace() then sends the event. The
 * constants name screens and the controls on them.
 */
package com.milador.musicplayalong.analytic;

import java.util.HashMap;

public interface IAnalyticManager {

    //引入页
    String EVENT_ID_SPLASH = "Splash";
    /**
     * Control ids follow the pattern Screen_Control, starting with the id of the screen they
     * belong to. For example, Splash plus _LoginButton gives Splash_LoginButton.
     */
    String EVENT_ID_SPLASH_LOGINBUTTON = "Splash_LoginButton";

    //手机登录状态
    String EVENT_ID_MOBILELOGIN = "MobileLogin";
    String EVENT_ID_MOBILELOGIN_PRIVACYBUTTON = "MobileLogin_PrivacyButton";
    String EVENT_ID_MOBILELOGIN_FORGOTPASSWORDBUTTON = "MobileLogin_ForgotPasswordButton";
    String EVENT_ID_MOBILELOGIN_PASSWORDLOGINBUTTON = "MobileLogin_PasswordLoginButton";
    String EVENT_ID_MOBILELOGIN_SENDCODEBUTTON = "MobileLogin_SendCodeButton";
    String EVENT_ID_MOBILELOGIN_CLICKBUTTON = "MobileLogin_ClickButton";
    String EVENT_ID_MOBILELOGIN_LOGINBUTTON = "MobileLogin_LoginButton";
    String EVENT_ID_MOBILELOGIN_FBBUTTON = "MobileLogin_FBButton";
    String EVENT_ID_MOBILELOGIN_WECHATBUTTON = "MobileLogin_WeChatButton";
    String EVENT_ID_MOBILELOGIN_WEIBOBUTTON = "MobileLogin_WeiboButton";
    String EVENT_ID_MOBILELOGIN_QQBUTTON = "MobileLogin_QQButton";

    //手机登录成功提示
    String EVENT_ID_SUCCESSFULLOGINTOAST = "SuccessfulLoginToast";

    //密码找回的帐号填写
    String EVENT_ID_FINDPASSWORDACCOUNT = "FindPasswordAccount";
    String EVENT_ID_FINDPASSWORDACCOUNT_BACKBUTTON = "FindPasswordAccount_BackButton";
    String EVENT_ID_FINDPASSWORDACCOUNT_CONTINUEBUTTON = "FindPasswordAccount_ContinueButton";

    //输入验证码
    String EVENT_ID_FINDPASSWORDSENDCODE_BACKBUTTON = "FindPasswordSendCode_BackButton";
    String EVENT_ID_FINDPASSWORDSENDCODE_CONTINUEBUTTON = "FindPasswordSendCode_ContinueButton";
    //输入新密码
    String EVENT_ID_FINDPASSWORDNEW_BACKBUTTON = "FindPasswordNew_BackButton";
    String EVENT_ID_FINDPASSWORDNEW_CONTINUEBUTTON = "FindPasswordNew_ContinueButton";


    //绑定手机
    String EVENT_ID_MOBILEBINDING = "MobileBinding";
    String EVENT_ID_MOBILEBINDING_BACKBUTTON = "MobileBinding_BackButton";
    String EVENT_ID_MOBILEBINDING_PRIVACYBUTTON = "MobileBinding_PrivacyButton";
    String EVENT_ID_MOBILEBINDING_SENDCODEBUTTON = "MobileBinding_SendCodeButton";
    String EVENT_ID_MOBILEBINDING_CONFIRMBUTTON = "MobileBinding_ConfirmButton";


    //首页
    String EVENT_ID_FEATURE = "Feature";
    String EVENT_ID_FEATURE_MEBUTTON = "Feature_MeButton";
    String EVENT_ID_FEATURE_STOREBUTTON = "Feature_StoreButton";
    String EVENT_ID_FEATURE_PRODUCTPAGE = "Feature_ProductPage";
    String EVENT_ID_FEATURE_MYBUTTON = "Feature_MyButton";
    String EVENT_ID_FEATURE_NOTIFICATIONBUTTON = "Feature_NotificationButton";
    String EVENT_ID_FEATURE_SEARCHBUTTON = "Feature_SearchButton";
    /**
     * This id goes one level deeper than the others: it is the search button's id with _Search
     * added.
     */
    String EVENT_ID_FEATURE_SEARCHBUTTON_SEARCH = "Feature_SearchButton_Search";
    String EVENT_ID_FEATURE_REDEEMBUTTON = "Feature_RedeemButton";
    String EVENT_ID_FEATURE_BANDZOSTORE = "Feature_bandzostore";
    String EVENT_ID_FEATURE_BANNER = "Feature_Banner";


    /**
     * 设置数据
     *
     * @param mAnalyticData
     * @return
     */
    IAnalyticManager setAnalyticData(HashMap<String, String> mAnalyticData);

    /**
     * 设置EventID
     *
     * @param mEventId
     * @return
     */
    IAnalyticManager setAnalyticEventID(String mEventId);

    /**
     * trace takes no arguments, so the event id and any data have to be set through the setters
     * before it is called.
     */
    void trace();
}
