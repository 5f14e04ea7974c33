/*
 * Builds Umeng share panels and actions, and each public method casts its Context to Activity.
 * showShareDialog returns a ShareAction set up with the platform list for the current language and
 * two custom buttons. Its board listener handles custom buttons by keyword and real platforms
 * either as a web link card or as plain text. showPicShareBoard and showUrlShareBoard open a board
 * at once, with platforms taken from integer codes through getSharePlatformByArray.
 */
package com.milador.musicplayalong.common.util;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ShareEntity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 分享工具类
 */

public class UShareUtiles {

    /**
     * The TW and EN lists hold the same six platforms; CN has QQ, QZONE and SINA in place of the
     * Facebook, Messenger, LINE and WhatsApp entries.
     */
    private static final SHARE_MEDIA[] SHARE_PLATFORM_CN = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.QQ,
            SHARE_MEDIA.QZONE,
            SHARE_MEDIA.SINA
    };

    private static final SHARE_MEDIA[] SHARE_PLATFORM_TW = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.FACEBOOK,
            SHARE_MEDIA.FACEBOOK_MESSAGER,
            SHARE_MEDIA.LINE,
            SHARE_MEDIA.WHATSAPP
    };

    private static final SHARE_MEDIA[] SHARE_PLATFORM_EN = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.FACEBOOK,
            SHARE_MEDIA.FACEBOOK_MESSAGER,
            SHARE_MEDIA.LINE,
            SHARE_MEDIA.WHATSAPP
    };

    /**
     * Platforms that get a UMWeb link card in showShareDialog, checked through canUrlShared; any
     * other platform gets the link as plain text. Example: QQ is listed and gets a card, while
     * LINE is not and gets text.
     */
    private static final SHARE_MEDIA[] SHARE_URL = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.QQ,
            SHARE_MEDIA.QZONE,
            SHARE_MEDIA.SINA,
            SHARE_MEDIA.FACEBOOK,
            SHARE_MEDIA.FACEBOOK_MESSAGER
    };


    /**
     * 构建软件内部的分享面板
     */
    public static ShareAction showShareDialog(final Context mContext, final ShareEntity shareEntity, final UMShareListener shareListener) {
        ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {

            @Override
            public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                // Buttons added with addButton arrive with a null SHARE_MEDIA and are told apart
                // by the keyword given as the second addButton argument; a keyword matching
                // neither case does nothing.
                if (share_media == null) {
                    switch (snsPlatform.mKeyword) {
                        case "share_more":
                            // Sends the title and URL as text to SHARE_MEDIA.MORE, and unlike the
                            // platform branches it sets no shareListener callback.
                            new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.MORE)
                                    .withText(mContext.getString(R.string.global_share_product_title, shareEntity.getUserName(), shareEntity.getTitle())
                                            + "\n" + shareEntity.getUrl())
                                    .share();
                            break;
                        case "share_copy_link":
                            // Copies only the URL, not the title, and confirms with a short toast.
                            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(shareEntity.getUrl());
                            Toast toast = Toast.makeText(mContext, mContext.getString(R.string.share_link_success), Toast.LENGTH_SHORT);
                            VdsAgent.showToast(toast);
                            break;
                    }
                } else {
                    if (canUrlShared(share_media)) {
                        UMWeb web = new UMWeb(shareEntity.getUrl());
                        web.setTitle(mContext.getString(R.string.global_share_product_title, shareEntity.getUserName(), shareEntity.getTitle()));
                        // Uses getCover() for the thumbnail when it is not null and otherwise
                        // falls back to the getCover_id() image.
                        web.setThumb(shareEntity.getCover() == null ? new UMImage(mContext, shareEntity.getCover_id()) : new UMImage(mContext, shareEntity.getCover()));
                        web.setDescription(shareEntity.getDesc());

                        new ShareAction((Activity) mContext).setPlatform(share_media)
                                .withMedia(web)
                                .setCallback(shareListener)
                                .share();
                    } else {
                        //不支持链接分享的平台，将链接放在正文中发送
                        String message = mContext.getString(R.string.global_share_product_title, shareEntity.getUserName(), shareEntity.getTitle())
                                + ",快打开查看吧\n" + shareEntity.getUrl();

                        new ShareAction((Activity) mContext).setPlatform(share_media)
                                .withText(message)
                                .setCallback(shareListener)
                                .share();
                    }
                }
            }
        };


        // Nothing is shown until the caller opens the returned action; the keywords given to
        // addButton must match the cases in the board listener above.
        return new ShareAction((Activity) mContext)
                .setDisplayList(UShareUtiles.getSharePlatformList())
                .addButton(mContext.getString(R.string.share_copy_link), "share_copy_link", "umeng_socialize_copyurl", "umeng_socialize_copyurl")
                .addButton(mContext.getString(R.string.share_more), "share_more", "umeng_socialize_more", "umeng_socialize_more")
                .setShareboardclickCallback(shareBoardlistener)
                .setCallback(shareListener);

    }


    /**
     * 显示本地图片
     *
     * @param platformArray 平台的Id
     * @param base64        Base64编码的图片
     */
    public static void showPicShareBoard(Context context, int[] platformArray, String base64, UMShareListener umShareListener) {
        // Base64.decode throws IllegalArgumentException on malformed input before any board is
        // built; the same decoded bytes back both the image and its thumbnail.
        byte[] bitmapArray = Base64.decode(base64, Base64.DEFAULT);
        UMImage localImage = new UMImage(context, bitmapArray);
        UMImage thumb = new UMImage(context, bitmapArray);
        localImage.setThumb(thumb);

        // open() shows the board right away, unlike showShareDialog, which leaves opening to its
        // caller.
        new ShareAction((Activity) context).setDisplayList(UShareUtiles.getSharePlatformByArray(platformArray))
                .withMedia(localImage)
                .setCallback(umShareListener)
                .open();
    }

    /**
     * 显示网页的链接
     */
    public static void showUrlShareBoard(Context context, int[] platformArray, String url, String title, String desc, UMShareListener umShareListener) {
        // The thumbnail is always the app's share logo drawable, whatever the URL is.
        UMImage thumb = new UMImage(context, R.drawable.ic_share_logo);

        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setDescription(desc);
        web.setThumb(thumb);
        new ShareAction((Activity) context).setDisplayList(UShareUtiles.getSharePlatformByArray(platformArray))
                .withMedia(web)
                .setCallback(umShareListener)
                .open();
    }

    /**
     * 分享面板的标题与取消按钮配置
     */
    public static ShareBoardConfig getShareBoardConfig(Context context) {
        // Supplies only the title and cancel text, both from string resources of the given
        // context.
        ShareBoardConfig config = new ShareBoardConfig();
        config.setTitleText(context.getString(R.string.share_borad_title));
        config.setCancelButtonText(context.getString(R.string.share_cancel));
        return config;
    }

    private static SHARE_MEDIA[] getShareItems(Activity activity) {
        List<SHARE_MEDIA> shareValues = Arrays.asList(getSharePlatformList());
        List<SHARE_MEDIA> sharePlatformLists = new ArrayList<>();
        UMShareAPI shareAPI = UMShareAPI.get(activity);

        for (SHARE_MEDIA shareValue : shareValues) {
            if (shareValue == SHARE_MEDIA.WEIXIN_CIRCLE || shareValue == SHARE_MEDIA.QZONE)
                continue;

            if (shareAPI.isInstall(activity, shareValue)) {
                sharePlatformLists.add(shareValue);
            }
        }
        int index = sharePlatformLists.indexOf(SHARE_MEDIA.WEIXIN);
        if (index != -1)
            sharePlatformLists.add(index + 1, SHARE_MEDIA.WEIXIN_CIRCLE);

        index = sharePlatformLists.indexOf(SHARE_MEDIA.QQ);
        if (index != -1)
            sharePlatformLists.add(index + 1, SHARE_MEDIA.QZONE);

        return sharePlatformLists.toArray(new SHARE_MEDIA[sharePlatformLists.size()]);
    }

    /**
     * 简单的分享监听器
     */
    public static class CustomShareListener implements UMShareListener {
        /**
         * Must be an Activity, because onError casts it to run the toast on the UI thread.
         */
        private Context mContext;

        public CustomShareListener(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Log.d("CustomShareListener", "onError");
            Log.d("CustomShareListener", throwable.getMessage());
            // A message containing 2008 is taken as the not-installed case; runOnUiThread shows
            // the toast on the UI thread whichever thread reports the error.
            if (throwable.getMessage().contains("2008")) { //说明没有安装
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext, mContext.getString(R.string.share_install_app), Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                    }
                });

            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    }


    /**
     * 根据语言环境返回不同语系的分享列表
     */
    private static SHARE_MEDIA[] getSharePlatformList() {
        switch (AppUtils.getLanguage()) {
            case 1:
                return SHARE_PLATFORM_CN;
            case 2:
                return SHARE_PLATFORM_TW;
            case 3:
                return SHARE_PLATFORM_EN;
        }
        // Any value from AppUtils.getLanguage() other than 1, 2 or 3 falls back to the CN list.
        return SHARE_PLATFORM_CN;
    }

    /**
     * 根据传入的数组 来调用不同的分享渠道
     */
    private static SHARE_MEDIA[] getSharePlatformByArray(int[] array) {
        // The result has the same length as the input and keeps its order. Example: {1, 3} gives
        // [WEIXIN, QQ]; a code outside 1 to 5 leaves its slot null.
        SHARE_MEDIA[] platfroms = new SHARE_MEDIA[array.length];
        for (int i = 0; i < array.length; i++) {
            switch (array[i]) {
                case 1:
                    platfroms[i] = SHARE_MEDIA.WEIXIN;
                    break;
                case 2:
                    platfroms[i] = SHARE_MEDIA.WEIXIN_CIRCLE;
                    break;
                case 3:
                    platfroms[i] = SHARE_MEDIA.QQ;
                    break;
                case 4:
                    platfroms[i] = SHARE_MEDIA.QZONE;
                    break;
                case 5:
                    platfroms[i] = SHARE_MEDIA.SINA;
                    break;
            }
        }
        return platfroms;
    }

    /**
     * 判断该平台是否支持分享链接
     *
     * @return 返回true为可用链接分享
     */
    private static boolean canUrlShared(SHARE_MEDIA share_media) {
        // Compares by equality against SHARE_URL, so a platform that is not listed gives false.
        return Arrays.asList(SHARE_URL).contains(share_media);
    }
}
