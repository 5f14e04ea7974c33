/*
 * Shows a full-screen, transparent note toolbar dialog over the player and maps its buttons to
 * calls on the shared NoteController. At most one panel is tracked in a static field: showDialog
 * replaces any open one, and its dismiss listener clears the field. onCreate registers a status
 * listener and enables notes; onStop disables notes and unregisters, so note mode lasts only while
 * the panel is up. Each status update redraws the pen, marker and eraser buttons from the
 * controller's mode, colors and widths. Pen and marker buttons also toggle a color palette dialog
 * whose dismissal refreshes the toolbar.
 */
package com.milador.musicplayalong.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

class NotePanelDialogV2 extends Dialog implements View.OnClickListener {

    private static NotePanelDialogV2 INSTANCE;

    private NoteController controller;
    private TypedArray penIconList;
    private int[] penColorList;
    private TypedArray markerIconList;
    private int[] markerColorList;
    private TypedArray penStrokeWidthList;
    private Dialog currentPenDialog;


    /**
     * Redraws the toolbar whenever the controller reports a mode, color, width or enabled change.
     */
    private NoteController.UpdateListener noteUpdateListener = new NoteController.UpdateListener() {
        @Override
        void onStatusUpdate() {
            updateViews();
        }
    };

    private NotePanelDialogV2(Context context) {
        super(context);
        controller = NoteController.instance(context);
        penIconList = context.getResources().obtainTypedArray(R.array.note_pen_icon_list);
        penColorList = context.getResources().getIntArray(R.array.note_pen_color_list);
        markerIconList = context.getResources().obtainTypedArray(R.array.note_marker_icon_list);
        markerColorList = context.getResources().getIntArray(R.array.note_pen_color_list);
        penStrokeWidthList = context.getResources().obtainTypedArray(R.array.note_pen_stroke_width_list);
    }

    static NotePanelDialogV2 showDialog(Context context, final DialogInterface.OnDismissListener dismissListener) {
        // Closes any panel already on screen so only one is tracked and shown.
        if (INSTANCE != null) {
            if (INSTANCE.isShowing()) {
                INSTANCE.dismiss();
            }
            INSTANCE = null;
        }
        NotePanelDialogV2 noteDialog = new NotePanelDialogV2(context);
        // Clears the static reference before forwarding, so a dismissed panel is not reused by
        // later calls.
        noteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                INSTANCE = null;
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });

        if ((context instanceof Activity) && noteDialog.getWindow() != null) {
            Activity activity = (Activity) context;
            noteDialog.setOwnerActivity(activity);

            // Shown while not focusable, with the activity's system UI visibility copied onto it,
            // so the activity's system bar state is carried over to the new window; focus is
            // enabled again afterwards so the panel can take input.
            noteDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            noteDialog.show();

            noteDialog.getWindow().getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());

            noteDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        else {
            noteDialog.show();
        }

        INSTANCE = noteDialog;
        return INSTANCE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note_panel);

        Window window = getWindow();
        if (window != null) {
            // Removes dimming and the default background so the player stays visible behind the
            // full-screen toolbar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(params);
        }

        findViewById(R.id.top_control_back).setOnClickListener(this);
        findViewById(R.id.note_pen_button).setOnClickListener(this);
        findViewById(R.id.note_marker_button).setOnClickListener(this);
        findViewById(R.id.note_eraser_button).setOnClickListener(this);
        findViewById(R.id.note_undo_button).setOnClickListener(this);
        findViewById(R.id.note_delete_button).setOnClickListener(this);
        findViewById(R.id.note_exit_button).setOnClickListener(this);
        findViewById(R.id.left_page).setOnClickListener(this);
        findViewById(R.id.right_page).setOnClickListener(this);

        // This button is optional in the layout, so it is wired only when present.
        if (findViewById(R.id.player_note_button) != null) {
            findViewById(R.id.player_note_button).setOnClickListener(this);
        }

        controller.addUpdateListener(noteUpdateListener);
        // Registered before enabling so the status update from enableNode reaches this panel and
        // fills in the toolbar.
        controller.enableNode(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disabled before the listener is removed, so this panel still receives the resulting
        // status update.
        controller.enableNode(false);
        controller.removeUpdateListener(noteUpdateListener);
    }

    /**
     * Returns the position of an exact color match, or -1 if the color is not in the list.
     */
    private int getPenColorIndex(int color, int[] penColorList) {
        for (int i = 0; i < penColorList.length; ++i) {
            if (color == penColorList[i]) {
                return i;
            }
        }
        return -1;
    }

    private void updateViews() {
        ImageView noteIcon = (ImageView) findViewById(R.id.note_pen_icon);
        ImageView markerIcon = (ImageView) findViewById(R.id.note_marker_icon);

        View notePenButton = findViewById(R.id.note_pen_button);
        View noteMarkerButton = findViewById(R.id.note_marker_button);
        View noteEraserButton = findViewById(R.id.note_eraser_button);

        // Every icon and button is reset first, so only the current mode ends up highlighted; in
        // ERASER mode both pen and marker icons stay in their plain state.
        noteIcon.setImageResource(R.drawable.btn_sheet_edit_pen_none);
        markerIcon.setImageResource(R.drawable.btn_sheet_edit_marker_none);
        notePenButton.setSelected(false);
        noteMarkerButton.setSelected(false);
        noteEraserButton.setSelected(false);

        switch (controller.getMode()) {
            case PEN:
                // Icon lists are indexed in the same order as the color list, so a color's
                // position selects its icon.
                noteIcon.setImageResource(penIconList.getResourceId(getPenColorIndex(controller.getPenColor(), penColorList), 0));
                ((TextView) findViewById(R.id.note_pen_label)).setText(getStrokeWidthLabel(controller.getPenStrokeWidth()));
                notePenButton.setSelected(true);

                break;

            case MARKER:
                markerIcon.setImageResource(markerIconList.getResourceId(getPenColorIndex(controller.getMarkerColor(), markerColorList), 0));
                ((TextView) findViewById(R.id.note_marker_label)).setText(getStrokeWidthLabel(controller.getMarkerStrokeWidth()));
                noteMarkerButton.setSelected(true);

                break;

            case ERASER:
                noteEraserButton.setSelected(true);
                break;
        }
    }

    @SuppressLint("DefaultLocale")
    private String getStrokeWidthLabel(int strokeWidth) {
        // Turns a pixel width into its 1-based position in the resource list, formatted with two
        // digits: a width matching the second entry gives "02". A width not in the list gives an
        // empty label.
        String text = "";
        int i = 0;
        for (; i < penStrokeWidthList.length(); ++i) {
            if (penStrokeWidthList.getDimensionPixelSize(i, 0) == strokeWidth) {
                break;
            }
        }

        if (i < penStrokeWidthList.length()) {
            text = String.format("%02d", i + 1);
        }
        return text;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.note_pen_button:
                // Mode is set before the palette opens so the palette starts from the newly
                // selected mode.
                controller.setMode(NoteController.PenMode.PEN);
                startPenColorDialog(false);
                break;

            case R.id.note_marker_button:
                controller.setMode(NoteController.PenMode.MARKER);
                startPenColorDialog(true);
                break;

            case R.id.note_eraser_button:
                controller.setMode(NoteController.PenMode.ERASER);
                break;

            case R.id.note_undo_button:
                controller.undo();
                break;

            case R.id.note_delete_button:
                // Erase mode is left after clearing, returning to the last pen or marker mode.
                controller.clear();
                controller.exitEraseMode();
                break;

            case R.id.left_page:
                controller.leftPage();
                break;

            case R.id.right_page:
                controller.rightPage();
                break;

            case R.id.top_control_back:
            case R.id.player_note_button:
            case R.id.note_exit_button:
                // Notes are saved before closing; dismissal then leads to onStop, which disables
                // notes.
                controller.save();
                dismiss();
                break;
        }
    }

    private void startPenColorDialog(boolean isMarker) {
        // Pressing the same button while its palette is open closes it instead of reopening it.
        if (currentPenDialog != null &&
                (currentPenDialog instanceof NotePenColorPaletteDialogV2) &&
                currentPenDialog.isShowing() &&
                ((NotePenColorPaletteDialogV2) currentPenDialog).isMarker() == isMarker) {
            currentPenDialog.dismiss();
            currentPenDialog = null;
            return;
        }

        // A palette of the other kind is closed before the new one is created, so only one is open
        // at a time.
        if (currentPenDialog != null && currentPenDialog.isShowing()) {
            currentPenDialog.dismiss();
        }
        currentPenDialog = new NotePenColorPaletteDialogV2(getContext(), controller, isMarker);
        // The palette may change color or width, so the toolbar is redrawn when it closes.
        currentPenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateViews();
            }
        });

        if (currentPenDialog.getWindow() != null && getWindow() != null) {
            // Same non-focusable show as showDialog, copying system UI visibility from this
            // panel's window instead of the activity's.
            currentPenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            VdsAgent.showDialog(currentPenDialog);
            currentPenDialog.getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility());

            currentPenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        else {
            VdsAgent.showDialog(currentPenDialog);
        }
    }
}
