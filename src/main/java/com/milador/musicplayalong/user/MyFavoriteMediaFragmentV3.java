/*
 * Shows a page that is a single empty view filling its container with a blue background, built in
 * code without inflating a layout.
 */
package com.milador.musicplayalong.user;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.ui.MiladorBaseFragment;

public class MyFavoriteMediaFragmentV3 extends MiladorBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreateView...");
        // The view takes its context from the container, so this method relies on being given a
        // non-null container.
        View rootView = new View(container.getContext());
        Bundle args = getArguments();
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(Color.BLUE);
        
        return rootView;
    }
}
