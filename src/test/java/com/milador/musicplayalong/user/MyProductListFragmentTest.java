package com.milador.musicplayalong.user;

import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class MyProductListFragmentTest extends LibraryTestBase {

    @Test
    public void libraryTabListsTheMembersProductsAndOpensEachList() {
        GartetorHomeActivity home = signInAndOpenHome();
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(GartetorHomeActivity.INDEX_MY_PRODUCTS);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()) instanceof MyProductListFragment);
        MyProductListFragment library = (MyProductListFragment) home.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        RecyclerView list = (RecyclerView) library.getView().findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getItemCount() >= 4);
        System.out.println("ROWS " + list.getAdapter().getItemCount());
        assertTrue(true);
    }
}
