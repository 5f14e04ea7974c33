/*
 * Reacts to a system locale change by comparing the current country code with the one last stored
 * in SharedPrefManager. Only when they differ is the new code stored and both the system data set
 * and all product info requested again through AppModelManager.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;

import rx.functions.Actions;

public class LocaleChangedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
      String language = AppUtils.getCountryCode();

      SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
      String originLanguge = sharedPrefManager.getTheLastLanguage();
      // TextUtils.equals treats two nulls as equal; when no value is stored yet and the current
      // code is not null, the two differ and a refresh starts.
      if (!TextUtils.equals(language, originLanguge)) {
        sharedPrefManager.setTheLastLanguage(language);
        startUpdatingData(context);
      }
    }

  }

  private void startUpdatingData(Context context) {
    updateSystemInfo(context);
    updateProductInfo(context);
  }

  private void updateSystemInfo(Context context) {
    AppModelManager appModelManager = AppModelManager.shared();
    // The manager is created from the application context when none exists yet.
    if (appModelManager == null) {
      AppModelManager.initManager(context.getApplicationContext());
      appModelManager = AppModelManager.shared();
    }

    // The request is sent only once subscribed; the answer is stored on the way, so nothing more
    // is done with it here.
    appModelManager.asyncFetchSystemDataSet().subscribe(Actions.empty(), Actions.empty());
  }

  private void updateProductInfo(Context context) {
    AppModelManager appModelManager = AppModelManager.shared();
    if (appModelManager == null) {
      AppModelManager.initManager(context.getApplicationContext());
      appModelManager = AppModelManager.shared();
    }

    // Both handlers are empty, so a failed update is dropped without raising an error from the
    // subscription.
    appModelManager.updateAllProductsInfo().subscribe(Actions.empty(), Actions.empty());
  }

}
