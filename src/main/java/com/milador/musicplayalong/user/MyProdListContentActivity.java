/*
 * Hosts one PlaylistContentFragmentV3 in a stack-fragment activity, titled from the "list_name"
 * extra or a default string. The product id handed to the fragment comes from "extra_product_id",
 * or from "extra_id" when the first is absent. A home-action receiver is registered in onCreate
 * and unregistered in onDestroy; when its action arrives, it can finish this activity.
 * MobclickAgent is told of each resume and pause.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.HomeActionReceiver;
import com.umeng.analytics.MobclickAgent;

public class MyProdListContentActivity extends MiladorStackFragmentActivity {
  public final static String KEY_LIST_TYPE = "list_type";
  public final static String KEY_LIST_NAME = "list_name";

  public final static int LIST_TYPE_PLAYLIST = 1;
  public final static int LIST_TYPE_MY_PRODUCTS = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String listName = getIntent().getStringExtra("list_name");
    listName =
      (listName == null) ? getString(R.string.my_product_playlist_title) : listName;
    ActionBarHelper.getGartetorActionBar(this, activityHelper, listName, true, null);
    // Only on a fresh start: when savedInstanceState is present, no new fragment is pushed.
    if (savedInstanceState == null) {
      Intent intent = this.getIntent();
      intent.getIntExtra("list_type", LIST_TYPE_MY_PRODUCTS);
      PlaylistContentFragmentV3 f = new PlaylistContentFragmentV3();
      String productIdExtra =
        getIntent().getStringExtra("extra_product_id");
      // TextUtils.isEmpty counts both null and "" as missing, so an empty product id also falls
      // back to "extra_id".
      if (TextUtils.isEmpty(productIdExtra)) {
        productIdExtra = getIntent().getStringExtra("extra_id");
      }
      Bundle args = new Bundle();
      args.putString("extra_id", productIdExtra);
      this.putFragment2Stack(f, args);
    }
    // The guard keeps a second onCreate on this instance from registering the receiver twice.
    if (!homeActionReceiver.isRegistered()) {
      homeActionReceiver.registerTo(this);
    }
  }

  @Override
  protected void onDestroy() {
    if (homeActionReceiver.isRegistered()) {
      homeActionReceiver.unregisterFrom();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  /**
   * On each home action, finishes the bound activity unless that activity is a
   * GartetorHomeActivity.
   */
  private HomeActionReceiver homeActionReceiver = new HomeActionReceiver(this) {
    @Override
    protected void onAction(Context context, Intent intent) {
      if (!(activity instanceof GartetorHomeActivity)) {
        activity.finish();
      }
    }
  };
}
