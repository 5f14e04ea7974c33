/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth, not served by any registry): the callback
 * of a QQ login or API request.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
