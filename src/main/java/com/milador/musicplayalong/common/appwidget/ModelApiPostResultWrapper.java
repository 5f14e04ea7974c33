/*
 * Passes a posted result and its code to a wrapped listener and returns its answer, or false when
 * there is none.
 */
package com.milador.musicplayalong.common.appwidget;

import com.milador.lib.ui.ModelApi;

public class ModelApiPostResultWrapper<T> implements ModelApi.PostResultListener<T> {

  private ModelApi.PostResultListener<T> wrappedListener;

  public ModelApiPostResultWrapper(ModelApi.PostResultListener<T> wrappedListener) {
    this.wrappedListener = wrappedListener;
  }

  @Override
  public boolean postResult(ModelApi modelApi, String code, T result) {
    if (wrappedListener != null) {
      boolean stop = wrappedListener.postResult(modelApi, code, result);
      if (stop) {
        return stop;
      }
    }
    return false;
  }

}
