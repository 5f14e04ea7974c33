/*
 * Stand-in for the UMeng social SDK's share action (com.umeng.socialize, not served by any
 * registry). open() shows the share board as a plain list dialog (platforms, then the added
 * buttons); share() hands the text or link to the platform's app with ACTION_SEND, or reports
 * error 2008 (app not installed) as the SDK does; MORE opens the system share sheet.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private final List<SnsPlatform> buttons = new ArrayList<>();
    private ShareBoardlistener boardListener;
    private UMShareListener callback;
    private String text;
    private UMWeb web;
    private UMImage image;
    private AlertDialog board;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list != null ? list : new SHARE_MEDIA[0];
        return this;
    }

    public ShareAction addButton(String showWord, String keyword, String icon, String grayIcon) {
        SnsPlatform button = new SnsPlatform();
        button.mShowWord = showWord;
        button.mKeyword = keyword;
        button.mIcon = icon;
        button.mGrayIcon = grayIcon;
        buttons.add(button);
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        this.boardListener = listener;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public void open() {
        open(null);
    }

    public void open(ShareBoardConfig config) {
        final List<SnsPlatform> entries = new ArrayList<>();
        for (SHARE_MEDIA media : displayList) {
            if (media != null) {
                SnsPlatform entry = new SnsPlatform();
                entry.mPlatform = media;
                entry.mKeyword = media.name().toLowerCase();
                entry.mShowWord = media.name();
                entries.add(entry);
            }
        }
        entries.addAll(buttons);
        String[] words = new String[entries.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = entries.get(i).mShowWord;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setItems(words, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnsPlatform entry = entries.get(which);
                        if (boardListener != null) {
                            boardListener.onclick(entry, entry.mPlatform);
                        } else if (entry.mPlatform != null) {
                            platform = entry.mPlatform;
                            share();
                        }
                    }
                });
        if (config != null) {
            builder.setTitle(config.getTitleText());
            builder.setNegativeButton(config.getCancelButtonText(), null);
        }
        board = builder.show();
    }

    public void close() {
        if (board != null && board.isShowing()) {
            board.dismiss();
        }
        board = null;
    }

    public void share() {
        if (platform == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        String body = text;
        if (web != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
            body = (web.getTitle() != null ? web.getTitle() + "\n" : "") + web.toUrl();
        } else if (body == null && image != null && image.toUrl() != null) {
            body = image.toUrl();
        }
        send.putExtra(Intent.EXTRA_TEXT, body);

        if (platform == SHARE_MEDIA.MORE) {
            activity.startActivity(Intent.createChooser(send, null));
            return;
        }
        if (callback != null) {
            callback.onStart(platform);
        }
        if (!UMShareAPI.isInstalled(activity, platform)) {
            if (callback != null) {
                callback.onError(platform, new Throwable("error code 2008: " + platform + " app is not installed"));
            }
            return;
        }
        send.setPackage(platform.getAppPackage());
        activity.startActivity(send);
        // onResult is reported as soon as the send intent is started, before the user has shared
        // anything. The UMeng SDK reports it only once the platform has finished the share.
        if (callback != null) {
            callback.onResult(platform);
        }
    }
}
