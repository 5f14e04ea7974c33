/*
 * Stand-in for the UMeng social SDK's share board settings (com.umeng.socialize).
 */
package com.umeng.socialize.shareboard;

/**
 * Only title and cancel text; the SDK's config sets far more.
 */
public class ShareBoardConfig {
    private String titleText;
    private String cancelButtonText;

    public ShareBoardConfig setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public ShareBoardConfig setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
        return this;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }
}
