/*
 * Builds each media tab page in code, without a layout file, as a vertical RecyclerView with a
 * MediaListAdapter. The adapter is filled from the list that the subclass returns.
 */
package com.milador.musicplayalong.media;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.musicplayalong.common.appmodel.entity3.Media;
import com.milador.musicplayalong.product.MediaListAdapter;

import java.util.List;

/**
 * One page of the media tab: a vertical list of MediaView items. Each page supplies its own list.
 */
abstract class MediaListFragment extends MiladorBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        MediaListAdapter adapter = new MediaListAdapter();
        listView.setAdapter(adapter);
        // loadMediaList runs on the main thread each time the view is created, so it must return
        // quickly.
        adapter.setDataList(loadMediaList());
        return listView;
    }

    /**
     * The returned list goes straight to the adapter's setDataList.
     */
    protected abstract List<Media> loadMediaList();
}
