/*
 * Supplies the opening page of the main screen: a fragment whose only work is to inflate its fixed
 * layout when the framework asks for its view.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The first page of the main screen: the app's name and a progress wheel while the stored
 * profile loads and the user is signed in.
 */
public class InitialFragment extends Fragment {

    public static InitialFragment newInstance() {
        return new InitialFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (false), because the fragment manager adds the returned
        // view to the container itself.
        return inflater.inflate(R.layout.fragment_initial, container, false);
    }
}
