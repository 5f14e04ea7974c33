/*
 * Stand-in for the GrowingIO SDK's VdsAgent (not served by any registry). GrowingIO's bytecode
 * instrumentation left these calls in the source: the tracking hooks do nothing here, and the
 * show/set calls do what the instrumented code replaced (show the toast, dialog or menu).
 */
package com.growingio.android.sdk.agent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

public final class VdsAgent {
    private VdsAgent() {
    }

    public static void onClick(Object owner, View view) {
    }

    public static void onClick(Object owner, DialogInterface dialog, int which) {
    }

    public static void onCheckedChanged(Object owner, RadioGroup group, int checkedId) {
    }

    public static void onCheckedChanged(Object owner, CompoundButton button, boolean checked) {
    }

    public static void onItemClick(Object owner, AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onItemSelected(Object owner, AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onMenuItemClick(Object owner, MenuItem item) {
    }

    public static void onOptionsItemSelected(Object owner, MenuItem item) {
    }

    public static void onLocationChanged(Object owner, Location location) {
    }

    public static void onStopTrackingTouch(Object owner, SeekBar seekBar) {
    }

    public static void onNewIntent(Object owner, Intent intent) {
    }

    public static void onFragmentResume(Object fragment) {
    }

    public static void onFragmentPause(Object fragment) {
    }

    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {
    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean visible) {
    }

    public static void handleClickResult(Boolean result) {
    }

    public static void showToast(Toast toast) {
        toast.show();
    }

    public static void showDialog(Dialog dialog) {
        dialog.show();
    }

    public static void showAlertDialogBuilder(AlertDialog.Builder builder) {
        builder.show();
    }

    public static void showPopupMenu(PopupMenu menu) {
        menu.show();
    }

    public static void showAtLocation(PopupWindow window, View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }
}
