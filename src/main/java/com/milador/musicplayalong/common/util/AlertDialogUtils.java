/*
 * Static helpers that show toasts and custom-styled dialogs, build a month-capable date picker,
 * pop up string context menus and assemble a share chooser. Almost every dialog builder starts
 * from createStyledContextMenuDialog, which returns null for a null context, so those builders
 * also return null in that case. Each one loads a layout, shows the optional title, message and
 * custom view only when given, and reveals each button whose text is non-null. Each button's
 * listener is wrapped in a CancelabilityClickHandler, which runs the caller's listener and then
 * closes the dialog. Dialogs and toasts are shown through VdsAgent rather than by calling show()
 * directly.
 */
package com.milador.musicplayalong.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.entity.ErrorCode;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appwidget.SimpleViewOnClickEventWrapper;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlertDialogUtils {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private AlertDialogUtils() {

    }

    /**
     * A null context returns at once and no toast is built. Otherwise the platform text toast is
     * centred on screen and given the progressbar_bg background.
     */
    public static final void showTextToast(Context context, String msg,
            int duration) {
        if (context == null) {
            return;
        }
        Toast toast = null;
        toast = Toast.makeText(context, msg, duration);
        // getView() may return null for a plain text toast, so the background is applied only when
        // a view exists. The cast assumes the default toast view is a LinearLayout.
        LinearLayout layout = (LinearLayout) toast.getView();
        if (layout != null) layout.setBackgroundResource(R.drawable.progressbar_bg);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (null != toast) VdsAgent.showToast(toast);
    }

    /**
     * resId is drawn above the text, and 0 draws no icon. gartetor_toast must contain the
     * icon_and_text TextView. Does nothing for a null context.
     */
    public static final void showIconWithTextToast(Context context, int resId, String msg,
            int duration) {
        if (context == null) {
            return;
        }
        // Inflating with a null parent means the root's layout params in gartetor_toast are not
        // applied. The toast then adopts this view as a whole.
        View view = LayoutInflater.from(context).inflate(R.layout.gartetor_toast,
                null);
        TextView text = (TextView) view.findViewById(R.id.icon_and_text);
        text.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        text.setText(msg);
        // makeText only supplies a Toast instance with the right duration; its default view is
        // replaced by setView just below.
        Toast toast = Toast.makeText(context, msg, duration);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (null != toast) VdsAgent.showToast(toast);
    }

    @SuppressLint("NewApi")
    public static final DatePickerDialog getSpnniableDatePickerDialog(
            Context context, DatePickerDialog.OnDateSetListener callback) {
        // Opens the picker on today's year, month and day, as read from a Calendar in the default
        // locale.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return getSpnniableDatePickerDialog(context,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), callback);
    }

    @SuppressLint("NewApi")
    public static final DatePickerDialog getSpnniableDatePickerDialog(
            Context context, int year, int monthOfYear, int dayOfMonth,
            DatePickerDialog.OnDateSetListener callback) {
        // A dayOfMonth of 0 means "month only". The picker still needs a valid day, so it is
        // started on day 1. For example, month 4 with day 0 opens on the 1st of that month with
        // the day column hidden. monthOfYear is zero-based, as with Calendar.MONTH.
        DatePickerDialog pickerDialog = new DatePickerDialog(context, callback,
                year, monthOfYear, dayOfMonth == 0 ? 1 : dayOfMonth);
        if (dayOfMonth == 0) {
            // Hide the day field when dayOfMonth is 0
            final Resources resources = Resources.getSystem();
            final int dayResId = resources.getIdentifier("day", "id", "android");
            final View dayPicker = pickerDialog.getDatePicker().findViewById(dayResId);
            if (dayPicker != null && dayPicker.getVisibility() == View.VISIBLE) dayPicker.setVisibility(View.GONE);
        }
        return pickerDialog;
    }

    /**
     * Same two-button dialog, with no title.
     */
    public static final Dialog show2ButtonsDialog(Context context,
            String msg,
            String leftText, View.OnClickListener leftClickListener,
            String rightText, View.OnClickListener rightClickListener) {
        return show2ButtonsDialog(context, null, msg, leftText,
                leftClickListener, rightText, rightClickListener);
    }

    /**
     * Passing 0 as titleIconRes selects message_dialog_layout2 (only -1 selects the single-button
     * layout) and gives the title icon resource 0.
     */
    public static final Dialog show2ButtonsDialog(Context context, String title,
            String msg,
            String leftText, View.OnClickListener leftClickListener,
            String rightText, View.OnClickListener rightClickListener) {

        // Routes to the eleven-argument showDialog, which applies the Activity-finishing check.
        // The dialog is not cancelable, so the back key does not close it; only a button does.
        return showDialog(context,
                0,
                R.drawable.bg_dialog_solid,
                title,
                msg,
                null,
                leftText,
                leftClickListener,
                rightText,
                rightClickListener,
                false);
    }

    /**
     * The left button always reads the platform's cancel label. context must be non-null here,
     * because getString is called before any null check.
     */
    public static final Dialog showConfirmDialog(Context context,
            String msg,
            View.OnClickListener leftClickListener,
            String rightText, View.OnClickListener rightClickListener) {
        // The right button carries the caller's label and action.
        return show2ButtonsDialog(context, msg, context.getString(android.R.string.cancel), leftClickListener, rightText, rightClickListener);
    }

    /**
     * Routed through the two-button showDialog with the left text null, so only the right button
     * (button2) appears, under the info icon. msg must be non-null, because it is wrapped in a
     * SpannableString.
     */
    public static final Dialog showSimpleMessageDialog(Context context,
            String msg, String button1Text,
            View.OnClickListener button1Listener, boolean cancelable) {
        return showDialog(context,
                R.drawable.ic_popup_info,
                R.drawable.bg_dialog_solid,
                null,
                new SpannableString(msg),
                null,
                null,
                null,
                button1Text,
                button1Listener,
                cancelable);
    }

    /**
     * Only builds the dialog with the input layout; it is not shown here. The caller must find the
     * input views, wire them and show the dialog. Returns null for a null context.
     */
    public static final Dialog showDialogWithInput(Context context,
            boolean cancelable) {
        Dialog dialog = createStyledContextMenuDialog(context);
        if (dialog != null) {
            dialog.setContentView(R.layout.message_dialog_input_teacher_id);
            dialog.setCancelable(cancelable);
        }
        return dialog;
    }

    /**
     * Follows the same steps as the three-button showDialog below but uses
     * dialog_layout_3_buttons. It has no Activity-finishing check.
     */
    public static final Dialog showDialog3Buttons(Context context, int titleIconRes,
            int backgroundRes, String title, CharSequence message,
            View customView,
            String button1Text,
            View.OnClickListener button1Listener,
            String button2Text,
            View.OnClickListener button2Listener,
            String button3Text,
            View.OnClickListener button3Listener, boolean cancelable) {
        Dialog dialog = createStyledContextMenuDialog(context);
        if (dialog != null) {
            dialog.setContentView(R.layout.dialog_layout_3_buttons);

            ImageView imageView = (ImageView) dialog
                    .findViewById(R.id.dialog_title_icon);
            // The title icon is always set; a resource of 0 leaves the icon empty.
            imageView.setImageResource(titleIconRes);
            imageView = (ImageView) dialog.findViewById(R.id.dialog_background);
            imageView.setImageResource(backgroundRes);

            // set title and message
            if (title != null) {
                TextView titleText = (TextView) dialog
                        .findViewById(R.id.dialog_title);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }

            if (message != null) {
                TextView messageText = (TextView) dialog
                        .findViewById(R.id.dialog_message);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }

            // customView must not already have a parent, since ViewGroup.addView throws
            // IllegalStateException for a view that is attached elsewhere.
            if (customView != null) {
                View customContainer = dialog
                        .findViewById(R.id.dialog_custom_container);
                ((ViewGroup) customContainer).addView(customView);
            }

            Button button = null;
            if (button1Text != null) {
                button = (Button) dialog.findViewById(android.R.id.button1);
                button.setVisibility(View.VISIBLE);
                button.setText(button1Text);
                // Each button gets its own handler, so a click runs that button's listener and
                // then dismisses this dialog. A null listener still dismisses.
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(button1Listener);
                button.setOnClickListener(clickHandler);
            }

            if (button2Text != null) {
                button = (Button) dialog.findViewById(android.R.id.button2);
                button.setVisibility(View.VISIBLE);
                button.setText(button2Text);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(button2Listener);
                button.setOnClickListener(clickHandler);
            }

            if (button3Text != null) {
                button = (Button) dialog.findViewById(android.R.id.button3);
                button.setVisibility(View.VISIBLE);
                button.setText(button3Text);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(button3Listener);
                button.setOnClickListener(clickHandler);
            }

            // cancelable decides whether the back key or an outside touch may close the dialog.
            // Buttons close it in every case.
            dialog.setCancelable(cancelable);
            if (null != dialog) VdsAgent.showDialog(dialog);
        }

        return dialog;
    }

    /**
     * Three-button variant on message_dialog_layout3. It shows the dialog without checking whether
     * an Activity is finishing.
     */
    public static final Dialog showDialog(Context context, int titleIconRes,
            int backgroundRes, String title, CharSequence message,
            View customView,
            String button1Text,
            View.OnClickListener button1Listener,
            String button2Text,
            View.OnClickListener button2Listener,
            String button3Text,
            View.OnClickListener button3Listener, boolean cancelable) {
        Dialog dialog = createStyledContextMenuDialog(context);
        if (dialog != null) {
            dialog.setContentView(R.layout.message_dialog_layout3);

            ImageView imageView = (ImageView) dialog
                    .findViewById(R.id.dialog_title_icon);
            imageView.setImageResource(titleIconRes);
            imageView = (ImageView) dialog.findViewById(R.id.dialog_background);
            imageView.setImageResource(backgroundRes);

            // set title and message
            if (title != null) {
                TextView titleText = (TextView) dialog
                        .findViewById(R.id.dialog_title);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }

            if (message != null) {
                TextView messageText = (TextView) dialog
                        .findViewById(R.id.dialog_message);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }

            if (customView != null) {
                View customContainer = dialog
                        .findViewById(R.id.dialog_custom_container);
                ((ViewGroup) customContainer).addView(customView);
            }

            Button button = null;
            if (button1Text != null) {
                button = (Button) dialog.findViewById(android.R.id.button1);
                button.setVisibility(View.VISIBLE);
                button.setText(button1Text);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(button1Listener);
                button.setOnClickListener(clickHandler);
            }

            if (button2Text != null) {
                button = (Button) dialog.findViewById(android.R.id.button2);
                button.setVisibility(View.VISIBLE);
                button.setText(button2Text);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(button2Listener);
                button.setOnClickListener(clickHandler);
            }

            if (button3Text != null) {
                button = (Button) dialog.findViewById(android.R.id.button3);
                button.setVisibility(View.VISIBLE);
                button.setText(button3Text);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(button3Listener);
                button.setOnClickListener(clickHandler);
            }

            dialog.setCancelable(cancelable);
            if (null != dialog) VdsAgent.showDialog(dialog);
        }

        return dialog;
    }

    /**
     * Same as the two-button showDialog below, plus messageSize. messageSize is taken as dp:
     * DensityUtil.dp2px converts it, and COMPLEX_UNIT_PX stops setTextSize from scaling the value
     * a second time. The size is applied only when a message is given.
     */
    public static final Dialog showDialog(Context context, int titleIconRes,
            int backgroundRes, String title, CharSequence message,
            View customView,
            String buttonLeftText,
            View.OnClickListener buttonLeftListener,
            String buttonRightText,
            View.OnClickListener buttonRightListener,
            boolean cancelable, int messageSize) {
        Dialog dialog = createStyledContextMenuDialog(context);
        if (dialog != null) {

            // -1 is the only value that selects the single-button layout with no title icon. Any
            // other value, including 0, uses message_dialog_layout2 and sets that icon resource.
            if (titleIconRes != -1) {
                dialog.setContentView(R.layout.message_dialog_layout2);
                ImageView imageView = (ImageView) dialog
                        .findViewById(R.id.dialog_title_icon);
                imageView.setImageResource(titleIconRes);
            } else {
                dialog.setContentView(R.layout.message_singlebtn_dialog_layout);
            }

            ImageView imageView = (ImageView) dialog.findViewById(R.id.dialog_background);
            imageView.setImageResource(backgroundRes);

            // set title and message
            if (title != null) {
                TextView titleText = (TextView) dialog
                        .findViewById(R.id.dialog_title);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }

            if (message != null) {
                TextView messageText = (TextView) dialog.findViewById(R.id.dialog_message);
                // Set before the text, so the message is laid out at the requested size from the
                // start.
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(context, messageSize));
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }

            if (customView != null) {
                View customContainer = dialog.findViewById(R.id.dialog_custom_container);
                ((ViewGroup) customContainer).addView(customView);
            }

            Button button = null;
            if (buttonLeftText != null) {
                button = (Button) dialog.findViewById(android.R.id.button1);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonLeftText);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(
                        dialog);
                clickHandler.wrapClickListener(buttonLeftListener);
                button.setOnClickListener(clickHandler);
            }

            if (buttonRightText != null) {
                button = (Button) dialog.findViewById(android.R.id.button2);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonRightText);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(buttonRightListener);
                button.setOnClickListener(clickHandler);
            }

            dialog.setCancelable(cancelable);
            // When context is an Activity that is finishing, the fully configured dialog is
            // returned but not shown. This avoids attaching a window to an Activity that is going
            // away.
            if (context instanceof Activity
                    && ((Activity) context).isFinishing()) {
                return dialog;
            }
            if (null != dialog) VdsAgent.showDialog(dialog);
        }

        return dialog;
    }

    /**
     * The two-button builder used by show2ButtonsDialog, showConfirmDialog and
     * showSimpleMessageDialog. The left text fills button1 and the right text fills button2.
     */
    public static final Dialog showDialog(Context context, int titleIconRes,
            int backgroundRes, String title, CharSequence message,
            View customView,
            String buttonLeftText,
            View.OnClickListener buttonLeftListener,
            String buttonRightText,
            View.OnClickListener buttonRightListener,
            boolean cancelable) {
        Dialog dialog = createStyledContextMenuDialog(context);
        if (dialog != null) {

            if (titleIconRes != -1) {
                dialog.setContentView(R.layout.message_dialog_layout2);
                ImageView imageView = (ImageView) dialog
                        .findViewById(R.id.dialog_title_icon);
                imageView.setImageResource(titleIconRes);
            } else {
                dialog.setContentView(R.layout.message_singlebtn_dialog_layout);
            }

            ImageView imageView = (ImageView) dialog
                    .findViewById(R.id.dialog_background);
            imageView.setImageResource(backgroundRes);

            // set title and message
            if (title != null) {
                TextView titleText = (TextView) dialog
                        .findViewById(R.id.dialog_title);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }

            if (message != null) {
                TextView messageText = (TextView) dialog
                        .findViewById(R.id.dialog_message);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }

            if (customView != null) {
                View customContainer = dialog
                        .findViewById(R.id.dialog_custom_container);
                ((ViewGroup) customContainer).addView(customView);
            }

            Button button = null;
            if (buttonLeftText != null) {
                button = (Button) dialog.findViewById(android.R.id.button1);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonLeftText);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(buttonLeftListener);
                button.setOnClickListener(clickHandler);
            }

            if (buttonRightText != null) {
                button = (Button) dialog.findViewById(android.R.id.button2);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonRightText);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(buttonRightListener);
                button.setOnClickListener(clickHandler);
            }

            dialog.setCancelable(cancelable);
            if (context instanceof Activity
                    && ((Activity) context).isFinishing()) {
                return dialog;
            }
            if (null != dialog) VdsAgent.showDialog(dialog);
        }

        return dialog;
    }

    /**
     * Builds a dialog on message_dialog_layout4, which must contain an EditText with the id
     * edittext. The right button passes the typed text to rightClickListener and then closes the
     * dialog. rightClickListener must be non-null whenever buttonRightText is given. The dialog
     * has no title icon and no custom view.
     */
    public static final Dialog showDeleteAccountDialog(Context context, int backgroundRes, String title, CharSequence message, String buttonLeftText, View.OnClickListener buttonLeftListener, String buttonRightText, final ButtonCallBack rightClickListener, boolean cancelable) {
        // final so the anonymous right-button listener can reach the dialog's views when it is
        // clicked.
        final Dialog dialog = createStyledContextMenuDialog(context);
        if (dialog != null) {
            dialog.setContentView(R.layout.message_dialog_layout4);
            ImageView imageView = (ImageView) dialog
                    .findViewById(R.id.dialog_background);
            imageView.setImageResource(backgroundRes);

            // set title and message
            if (title != null) {
                TextView titleText = (TextView) dialog
                        .findViewById(R.id.dialog_title);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }

            if (message != null) {
                TextView messageText = (TextView) dialog
                        .findViewById(R.id.dialog_message);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }

            Button button = null;
            if (buttonLeftText != null) {
                button = (Button) dialog.findViewById(android.R.id.button1);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonLeftText);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(buttonLeftListener);
                button.setOnClickListener(clickHandler);
            }

            if (buttonRightText != null) {
                button = (Button) dialog.findViewById(android.R.id.button2);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonRightText);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                // The caller's ButtonCallBack is adapted into a View.OnClickListener, so the
                // handler still runs it before dismissing.
                clickHandler.wrapClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // The text is read at click time, so the callback gets what is typed at
                        // that moment, possibly an empty string.
                        EditText editText = (EditText) dialog.findViewById(R.id.edittext);
                        rightClickListener.onCall(editText.getText().toString());
                    }
                });
                button.setOnClickListener(clickHandler);
            }

            dialog.setCancelable(cancelable);
            // Same finishing-Activity guard as in showDialog: the dialog is returned but not
            // shown.
            if (context instanceof Activity
                    && ((Activity) context).isFinishing()) {
                return dialog;
            }
            if (null != dialog) VdsAgent.showDialog(dialog);
        }

        return dialog;
    }

    /**
     * Always uses message_dialog_layout2, whatever titleIconRes is, and shows the dialog without
     * checking whether an Activity is finishing.
     */
    public static final Dialog showSystemDialog(Context context, int titleIconRes,
            int backgroundRes, String title, CharSequence message,
            View customView,
            String buttonLeftText,
            View.OnClickListener buttonLeftListener,
            String buttonRightText,
            View.OnClickListener buttonRightListener,
            boolean cancelable) {
        Dialog dialog = createStyledContextMenuDialog(context);
        if (dialog != null) {

            dialog.setContentView(R.layout.message_dialog_layout2);
            ImageView imageView = (ImageView) dialog
                    .findViewById(R.id.dialog_title_icon);
            // The icon is set even when titleIconRes is -1 or 0; no layout switch happens here.
            imageView.setImageResource(titleIconRes);

            imageView = (ImageView) dialog.findViewById(R.id.dialog_background);
            imageView.setImageResource(backgroundRes);

            // set title and message
            if (title != null) {
                TextView titleText = (TextView) dialog
                        .findViewById(R.id.dialog_title);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }

            if (message != null) {
                TextView messageText = (TextView) dialog
                        .findViewById(R.id.dialog_message);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }

            if (customView != null) {
                View customContainer = dialog
                        .findViewById(R.id.dialog_custom_container);
                ((ViewGroup) customContainer).addView(customView);
            }

            Button button = null;
            if (buttonLeftText != null) {
                button = (Button) dialog.findViewById(android.R.id.button1);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonLeftText);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(buttonLeftListener);
                button.setOnClickListener(clickHandler);
            }

            if (buttonRightText != null) {
                button = (Button) dialog.findViewById(android.R.id.button2);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonRightText);
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
                clickHandler.wrapClickListener(buttonRightListener);
                button.setOnClickListener(clickHandler);
            }

            dialog.setCancelable(cancelable);
            if (null != dialog) VdsAgent.showDialog(dialog);
        }

        return dialog;
    }

    /**
     * A null context returns null before any string is looked up.
     */
    public static final Dialog showNetworkNotWorkingConfirmDialog(Context context, View.OnClickListener confirmListener) {
        if (context == null) {
            return null;
        }
        // Only the right button appears, labelled with the confirm text. The dialog is cancelable.
        // A null confirmListener still closes the dialog on click.
        return showSystemDialog(context, R.drawable.ic_popup_no_wifi,
                R.drawable.bg_dialog_solid, null,
                context.getString(R.string.global_dialog_message_no_network),
                null,
                null,
                null,
                context.getString(R.string.global_button_confirm),
                confirmListener,
                true);
    }

    /**
     * The confirm button only closes the dialog.
     */
    public static final Dialog showNetworkNotWorkingConfirmDialog(Context context) {
        return showNetworkNotWorkingConfirmDialog(context, null);
    }

    /**
     * Uses the platform AlertDialog with MyDialogTheme. msg is shown as the title, not as the
     * message body. Either listener may be null; AlertDialog closes the dialog on a button click
     * in every case.
     */
    public static final void showBaseDialog(Context context, String msg, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        AlertDialog dialog = builder.setTitle(msg)
                .setPositiveButton(R.string.global_button_confirm, positiveButtonListener)
                .setNegativeButton(R.string.global_button_cancel, negativeButtonListener)
                .create();

        if (null != dialog) VdsAgent.showDialog(dialog);
    }

    /**
     * manager and task are not used; this is the same no-network confirm dialog.
     */
    public static final Dialog showNetworkNotWorkingDialog(Context context,
            MusicPlayAlongManager manager, MusicPlayAlongTask task) {
        return showNetworkNotWorkingConfirmDialog(context);
    }

    /**
     * Picks the message from the task's API error code and offers Cancel and Reload buttons. task
     * must be non-null, because getException is called on it before any null check.
     */
    public static final Dialog showNetworkNotWorkingDialog(Context context,
            final MusicPlayAlongManager manager, final MusicPlayAlongTask task,
            SimpleViewOnClickEventWrapper clickWrapper,
            View.OnClickListener cancelListener) {
        String msg = null;
        // A task whose exception is missing or is not a MusicPlayAlongAPIException falls back to
        // the plain confirm dialog without a reload button.
        if (task.getException() != null
                && task.getException() instanceof MusicPlayAlongAPIException) {
            int errorCode = ((MusicPlayAlongAPIException) task.getException())
                    .getErrorCode();
            switch (errorCode) {
                case ErrorCode.ERR_CODE_NETWORK_UNREACHABLE:
                    msg = context.getString(R.string.global_dialog_message_network_unreachable);
                    break;
                case ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE:
                    msg = context.getString(R.string.global_dialog_message_no_network);
                    break;
                // Any other error code leaves msg null, so the dialog shows no message text, only
                // the icon and the buttons.
                default:
                    msg = null;
                    break;
            }
        } else {
            return showNetworkNotWorkingConfirmDialog(context);
        }

        // Reload asks the manager to retry the task and stores the returned task in the clicked
        // view's tag, so a wrapping listener can read it after the click.
        View.OnClickListener reloadClickListener = new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (manager != null && task != null) {
                    MusicPlayAlongTask nextTask = manager.retry(task);
                    v.setTag(nextTask);
                }
            }
        };
        // With a wrapper, the wrapper becomes the button's listener and the reload listener is
        // handed to it. Without a wrapper, the reload listener is attached directly.
        View.OnClickListener confirmClickListener = clickWrapper;
        if (clickWrapper == null) {
            confirmClickListener = reloadClickListener;
        } else {
            clickWrapper.setClickListener(reloadClickListener);
        }
        // Not cancelable, so the user must choose Cancel or Reload. Either choice closes the
        // dialog afterwards through CancelabilityClickHandler.
        return showSystemDialog(context, R.drawable.ic_popup_no_wifi, R.drawable.bg_dialog_solid, null, msg,
                null,
                context.getString(R.string.global_button_cancel),
                cancelListener,
                context.getString(R.string.global_dialog_button_reload),
                confirmClickListener,
                false);
    }

    /**
     * Resolves each string resource id into its text. A null array gives an empty menu. With a
     * null context the strings are left null, but the final overload then returns null anyway.
     */
    public static final Dialog showContextMenu(Context context,
            int[] itemReses,
            OnContextMenuItemClickListener itemClickListener,
            OnConetxtMenuCancelListener cancelListener) {

        int len = itemReses == null ? 0 : itemReses.length;
        String[] items = new String[len];
        if (context != null && itemReses != null) {
            for (int i = 0, nlen = items.length; i < nlen; i++) {
                items[i] = context.getString(itemReses[i]);
            }
        }

        return showContextMenu(context, items, itemClickListener, cancelListener);
    }

    /**
     * Copies the array into a list in order. A null array gives an empty list.
     */
    public static final Dialog showContextMenu(Context context,
            String[] items,
            OnContextMenuItemClickListener itemClickListener,
            OnConetxtMenuCancelListener cancelListener) {
        List<String> contextMenuItems = new ArrayList<String>();
        if (items != null) {
            for (String item : items) {
                contextMenuItems.add(item);
            }
        }

        return showContextMenu(context, contextMenuItems, itemClickListener,
                cancelListener);
    }

    /**
     * Shows a cancelable list menu. A row tap closes the dialog and then reports the row. The
     * cancel button (button1) closes the dialog and then calls cancelListener.
     */
    public static final Dialog showContextMenu(Context context,
            List<String> contextMenuItems,
            OnContextMenuItemClickListener itemClickListener,
            OnConetxtMenuCancelListener cancelListener) {
        Dialog dialog = createStyledContextMenuDialog(context);
        if (dialog != null) {
            dialog.setCancelable(true);
            // Reached only when the dialog exists, which implies a non-null context.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.context_menu_layout1, null, false);

            ListView contextMenuListView = (ListView) content
                    .findViewById(android.R.id.list);
            CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dialog);
            clickHandler
                    .setOnContextMenuItemClickListener(itemClickListener);

            contextMenuListView.setOnItemClickListener(clickHandler);

            View cancelButton = content.findViewById(android.R.id.button1);
            CancelabilityClickHandler cancelClickHandler = new CancelabilityClickHandler(dialog);
            cancelClickHandler.setOnConetxtMenuCancelListener(cancelListener);
            cancelButton.setOnClickListener(cancelClickHandler);

            // The adapter starts with its own empty list, so the caller's list is not used as the
            // adapter's backing store.
            ArrayAdapter<String> contextMenuAdapter = new ContextMenuAdapter(context,
                    R.layout.context_menu_item, new ArrayList<String>());
            // With automatic notification off, addAll below does not refresh the list; the single
            // notifyDataSetChanged after it does.
            contextMenuAdapter.setNotifyOnChange(false);
            dialog.setContentView(content);
            contextMenuListView.setAdapter(contextMenuAdapter);

            // Rows are filled in after the dialog is shown.
            if (null != dialog) VdsAgent.showDialog(dialog);
            contextMenuAdapter.addAll(contextMenuItems);
            contextMenuAdapter.notifyDataSetChanged();
        }

        return dialog;
    }

    /**
     * Every styled dialog in this class comes from here, with ContextMenuDialogStyle. A null
     * context gives null, and each caller checks for that before using the dialog.
     */
    private synchronized static Dialog createStyledContextMenuDialog(
            Context context) {
        if (context != null) {
            return new Dialog(context, R.style.ContextMenuDialogStyle);
        } else {
            return null;
        }
    }

    /**
     * Builds a share chooser listing the apps that can handle the given intent.
     *
     * @param context
     * @param sendData
     * @param excludeSelf leave out this app's own packages
     * @return
     */
    public static final AlertDialog.Builder createToolChooser(Context context,
            final Intent sendData, final boolean excludeSelf) {
        // Returns null for a null context or intent. The returned builder has not been shown.
        if (context == null || sendData == null) {
            return null;
        }
        // Changes the caller's intent in place; the same object is later sent to the chosen app.
        sendData.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appInfos = pm.getInstalledApplications(0);
        // Lists every activity that can take the intent. The inner loop then finds each one's
        // installed application to load its icon and label. The break stops at the first matching
        // package, so each resolved activity yields at most one entry.
        List<ResolveInfo> appResolveInfos = pm.queryIntentActivities(sendData, 0x00);
        List<ChooserItem> items = new ArrayList<ChooserItem>();
        String packageName = context.getPackageName();
        for (ResolveInfo resolveInfo : appResolveInfos) {
            for (ApplicationInfo info : appInfos) {
                if (TextUtils.equals(info.packageName, resolveInfo.activityInfo.packageName)) {
                    ChooserItem item = new ChooserItem();
                    item.icon = info.loadIcon(pm);
                    item.appName = info.loadLabel(pm);
                    item.packageName = resolveInfo.activityInfo.packageName;
                    item.activity = resolveInfo.activityInfo.name;
                    // A package counts as this app's own when its name starts with this app's
                    // package name. For example, with package p, both p and p.share match. With
                    // excludeSelf those entries are dropped. Otherwise each one is inserted at
                    // index 0, so several own entries end up first, in reverse of their discovery
                    // order.
                    if (!(excludeSelf && item.packageName.startsWith(packageName))) {
                        if (item.packageName.startsWith(packageName)) {
                            /**
                             * Put gartetor to the front of sharing
                             */
                            items.add(0, item);
                        } else {
                            items.add(item);
                        }

                    }

                    break;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable: the dialog closes only through the cancel-labelled button or by picking
        // an app.
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.global_share_chooser_dialog_title));
        // The positive slot carries the cancel label, and its only action is to dismiss.
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                dialog.dismiss();
            }
        });
        ShareChooserAdapter adapter = new ShareChooserAdapter(context,
                R.layout.spl_share_chooser_item_v3, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                Log.i(getClass().getSimpleName(), "onClick............select share item...................");
                AlertDialog alertDialog = (AlertDialog) dialog;
                // The list item is the ChooserItem that ShareChooserAdapter holds at that
                // position.
                Object target = alertDialog.getListView().getItemAtPosition(which);
                if (target instanceof ChooserItem) {
                    ChooserItem item = (ChooserItem) target;
                    // The action and type are overwritten with ACTION_SEND and text/plain whatever
                    // the caller set. The explicit class name sends the intent straight to the
                    // picked activity without a system chooser.
                    sendData.setAction(Intent.ACTION_SEND);
                    sendData.setType("text/plain");
                    sendData.setClassName(item.packageName, item.activity);
                    ((Dialog) dialog).getContext().startActivity(sendData);
                }
                if (alertDialog != null) {
                    // cancel after dismiss also delivers the dialog's cancel callback, if one was
                    // set.
                    alertDialog.dismiss();
                    alertDialog.cancel();
                }
            }
        });
        return builder;
    }

    /**
     * Receives the closed dialog, the tapped row view, its position and the row's text.
     */
    public interface OnContextMenuItemClickListener {
        void onContextMenuItemClick(Dialog dialog, View view, int which,
                String item);
    }

    /**
     * Called after the menu's cancel button has closed the dialog.
     */
    public interface OnConetxtMenuCancelListener {
        void onContextMenuCancel(Dialog dialog);
    }

    /**
     * One handler type serves both dialog buttons (onClick) and menu rows (onItemClick). Each
     * instance is bound to a single dialog, and only the listener fields set through its setters
     * are used.
     */
    private static class CancelabilityClickHandler implements
            View.OnClickListener, AdapterView.OnItemClickListener {
        private Dialog dialog;
        private View.OnClickListener wrappedClickListener;

        private OnConetxtMenuCancelListener contextMenuCancelListener;

        private OnContextMenuItemClickListener itemClickListener;

        private CancelabilityClickHandler(Dialog dialog) {
            this.dialog = dialog;
        }

        private void wrapClickListener(View.OnClickListener clickListener) {
            wrappedClickListener = clickListener;
        }

        private void setOnConetxtMenuCancelListener(OnConetxtMenuCancelListener listener) {
            this.contextMenuCancelListener = listener;
        }

        private void setOnContextMenuItemClickListener(OnContextMenuItemClickListener listener) {
            this.itemClickListener = listener;
        }

        /**
         * Acts only while the dialog is showing, so repeated clicks do nothing further. cancel
         * after dismiss still delivers the dialog's cancel callback.
         */
        private void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog.cancel();
            }
        }

        /**
         * The wrapped listener runs first, so it can still read the dialog's views, such as an
         * EditText, before the dialog is closed. The context-menu cancel callback runs last, after
         * the dialog is closed.
         */
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (wrappedClickListener != null) {
                wrappedClickListener.onClick(v);
            }

            if (dialog != null) {
                dismissDialog();

                if (contextMenuCancelListener != null) {
                    contextMenuCancelListener.onContextMenuCancel(dialog);
                }
            }
        }

        /**
         * The dialog is closed before the item listener runs, so the listener receives a dialog
         * that is already dismissed.
         */
        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VdsAgent.onItemClick(this, parent, view, position, id);
            dismissDialog();
            if (itemClickListener != null) {
                ListView contextMenuListView = (ListView) parent;
                // The cast holds because the menu adapter supplies String items.
                String item = (String) contextMenuListView.getItemAtPosition(position);
                itemClickListener.onContextMenuItemClick(dialog, view, position,
                        item);
            }
        }
    }

    /**
     * Caches a row's text view so that recycled rows skip findViewById.
     */
    static class ContextMenuViewHolder {
        TextView text;
    }

    /**
     * Renders each menu string into android.R.id.text1 of the given item layout.
     */
    private static class ContextMenuAdapter extends ArrayAdapter<String> {
        private int itemLayout;

        public ContextMenuAdapter(Context context, int textViewResourceId,
                List<String> objects) {
            super(context, textViewResourceId, objects);
            itemLayout = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContextMenuViewHolder holder = null;
            View view = convertView;

            // A fresh row is inflated and tagged with its holder. A recycled row reuses the holder
            // stored in its tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(itemLayout, parent, false);
                holder = new ContextMenuViewHolder();
                holder.text = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            } else {
                holder = (ContextMenuViewHolder) view.getTag();
            }

            String strText = getItem(position);
            holder.text.setText(strText);

            return view;
        }
    }

    /**
     * Renders each ChooserItem's icon and label. The item layout must contain android.R.id.icon
     * and android.R.id.text1; both are looked up on every call, since no holder is kept.
     */
    static class ShareChooserAdapter extends ArrayAdapter<ChooserItem> {

        private int layoutRes;

        ShareChooserAdapter(Context context, int textViewResourceId,
                List<ChooserItem> objects) {
            super(context, textViewResourceId, objects);
            layoutRes = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View contentView = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                contentView = inflater.inflate(layoutRes, parent, false);
            } else {
                contentView = convertView;
            }

            ImageView icon = (ImageView) contentView.findViewById(android.R.id.icon);
            TextView text = (TextView) contentView.findViewById(android.R.id.text1);
            ChooserItem chooserItem = getItem(position);
            icon.setImageDrawable(chooserItem.icon);
            text.setText(chooserItem.appName);
            return contentView;
        }

    }

    /**
     * Holds one share target. icon and appName come from the installed application, while
     * packageName and activity form the explicit component the intent is sent to.
     */
    static class ChooserItem {
        Drawable icon;

        CharSequence appName;

        String packageName;

        String activity;
    }

}
