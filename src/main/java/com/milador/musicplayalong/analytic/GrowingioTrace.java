/*
 * Shared string constants for Growingio tracking: referrer labels that say where a user came from,
 * custom event names, and the attribute keys and values that go with those events. The class has
 * no state or methods, and callers pass these strings as event ids, keys or values.
 */
package com.milador.musicplayalong.analytic;

public final class GrowingioTrace {

    public static final String REF_ACTION_BAR="action_bar";      // 主界面Action Bar来源

    /**
     * Referrer values are Chinese-text labels, unlike the English event names and keys. They are
     * sent exactly as written, so editing this text changes what the analytics side records.
     */
    public static final String REF_MIINE="我的";                  // 我的
    public static final String REF_USER_PRODUCT="我的曲庫（無歌曲時）";          // 未拥有歌曲时来源。


    /******来自于商店的根Tab标签名称******/
    public static final String REF_STORE_HOT="商店-熱門";   // 来自于商店-热门
    public static final String REF_STORE_FREE="商店-免費";   //免费
    public static final String REF_STORE_GRADE="商店-考級";  //考级
    public static final String REF_STORE_TECH="商店-教材";  //教材


    /*******自定义表示事件名称*******/
    public static final String EVENT_TRIAL_PLAY="trialListening"; // 试听事件

    /*******自定义点击按钮名称*******/
    public static final String EVENT_PLAYER_PRODUCT="PlayerProduct"; // 播放外链事件

    /*******自定义搜索事件、内容*******/
    public static final String EVENT_SEARCH="Keyword";    // 搜索事件
    /**
     * Keys begin with their event name as a prefix. For example, KEY_SEARCH_KEYWORD begins with
     * "Keyword", the value of EVENT_SEARCH, and every gift card key begins with "GiftCard", the
     * value of EVENT_GIFT_CARD.
     */
    public static final String KEY_SEARCH_KEYWORD="KeywordcKeyword"; // 搜索关键字
    public static final String KEY_SEARCH_RESULT="KeywordcResults"; // 搜索结果；

    /**
     * Whether a search found anything is sent as the text "1" or "0", not as a boolean.
     */
    public static final String RESULT_SUCCESSFUL="1";   // 存在搜索结果
    public static final String RESULT_NONE="0";     // 不存在搜索结果

    /*********播放外链点击之后的回来的列表中歌曲名称***********/
    public static final String KEY_MUSIC_TITLE="cMusicTitle";

    /********试听事件中的产品ID*******/
    public static final String KEY_PRODUCT_ID="cProductID";


    /*******是否是独奏曲目*****/
    public static final String KEY_SOLO="cSoloIns2";


    /***赠卷*事件***/
    public static final String EVENT_GIFT_CARD = "GiftCard";
    /***赠卷类型*事件***/
    public static final String KEY_GIFTCARD_TYPE = "GiftCardcType";
    /***赠卷送的人*事件***/
    public static final String KEY_GIFTCARD_REFERRER = "GiftCardcReferrer";
    /***赠卷送的那谱*事件***/
    public static final String KEY_GIFTCARD_NAME = "GiftCardcSongMName";
    /***赠卷内容*事件***/
    public static final String KEY_GIFTCARD_CONTENT = "GiftCardcContent";
    /***赠卷位置*事件***/
    public static final String KEY_GIFTCARD_LOCATION = "GiftCardcLatLng";

}
