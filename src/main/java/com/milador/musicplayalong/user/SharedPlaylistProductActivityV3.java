/*
 * Hosts the shared-playlist product fragment, building its arguments from the intent on first
 * creation and reporting resume and pause to the analytics agent.
 */
package com.milador.musicplayalong.user;

import android.os.Bundle;

import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.umeng.analytics.MobclickAgent;

public class SharedPlaylistProductActivityV3 extends MiladorStackFragmentActivity
{
    /**
     * Key read from the launching intent and copied unchanged into the fragment arguments.
     */
    public static final String KEY_PLAYLIST_ID = "playlist_id";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(
                this,
                activityHelper,
                getString(R.string.playlist_content_title),
                true,
                null
        );

        // Builds the fragment only on first creation. A recreated activity keeps the restored one.
        if (savedInstanceState == null)
        {
            Bundle args = new Bundle();
            SharedPlaylistProductFragmentV3 frag = new SharedPlaylistProductFragmentV3();

            // Without an extra_id but with a data URI, the URI's last path segment becomes the id,
            // and the playlist id and title are not passed. For example, a path ending in /p1
            // gives extra_id p1.
            if (getIntent().getStringExtra("extra_id") == null && getIntent().getData() != null)
            {
                args.putString("extra_id", getIntent().getData().getLastPathSegment());
            }
            else
            {
                args.putString("extra_id", getIntent().getStringExtra("extra_id"));
                args.putString(KEY_PLAYLIST_ID, getIntent().getStringExtra(KEY_PLAYLIST_ID));
                args.putString("extra_title", getIntent().getStringExtra("extra_title"));
            }

            putFragment2Stack(frag, args);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the pause call so the analytics agent sees each visible period.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
