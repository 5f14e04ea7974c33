/*
 * Fills a media tab page with 20 sample items from GartetorUtils.getTestMediaList, passing null as
 * its first argument.
 */
package com.milador.musicplayalong.media;

import com.milador.musicplayalong.common.appmodel.entity3.Media;
import com.milador.musicplayalong.common.util.GartetorUtils;

import java.util.List;

/**
 * Media tab page "Friends". No media API exists in the tree yet, so the page lists the sample media of
 * GartetorUtils.getTestMediaList (audio and video alternating).
 */
public class MediaFriendsFragment extends MediaListFragment {

    @Override
    protected List<Media> loadMediaList() {
        return GartetorUtils.getTestMediaList(null, 20);
    }
}
