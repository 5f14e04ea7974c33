/*
 * Stand-in for the UMeng social SDK's share board click callback (com.umeng.socialize). Buttons
 * added with ShareAction.addButton report a null platform and are told apart by their keyword.
 */
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public interface ShareBoardlistener {
    void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media);
}
