/*
 * Runs a top toolbar for annotating the music sheet: pen, marker, eraser, undo and exit buttons
 * that act on a SheetViewPagerAdapter. The static fields keep the chosen pen and marker settings
 * across dialog instances, and the constructor seeds them from resource arrays and applies the pen
 * settings to the adapter. The dialog never stores the active tool; getPenMode works it out each
 * time from the adapter's eraser flag and current color, and updateViews highlights the matching
 * button. Pen, marker and eraser buttons open a sub-dialog kept in currentPenDialog, with at most
 * one shown at a time, and its dismissal refreshes the toolbar. Opening the panel pauses playback
 * and enables note mode on the adapter, and onStop disables it again.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class NotePanelDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * 0 means not chosen yet; the constructor replaces 0 with a default, so a stored value of
	 * exactly 0 is also treated as unset.
	 */
	public static int sMarkerColor = 0;
	public static int sMarkerStrokeWidth = 0;
    public static int sPenColor = 0;
    public static int sPenStrokeWidth = 0;
    
    private enum PenMode {
    	PEN, MARKER, ERASER
    }

    private View penButton;
    private ImageView penIcon;
    private TextView penLabel;
    private View markerButton;
    private ImageView markerIcon;
    private TextView markerLabel;
    private View eraserButton;
    private ImageView undoButton;
	/**
	 * The one pen palette or eraser sub-dialog opened from this panel; the start methods dismiss
	 * any earlier one before replacing it.
	 */
	private Dialog currentPenDialog;

    private TypedArray penIconList;
    private int[] penColorList;
    private TypedArray markerIconList;
    private int[] markerColorList;
    private TypedArray penStrokeWidthList;
    private SheetViewPagerAdapter sheetPagerAdapter;
    private PlayController player;

    private MusicSheetViewPager sheetViewPager;


    public NotePanelDialog(Context context, PlayController aPlayer, MusicSheetViewPager aSheetViewPager,
                           SheetViewPagerAdapter aSheetPagerAdapter) {
        super(context);
        player = aPlayer;
        sheetViewPager = aSheetViewPager;
        sheetPagerAdapter = aSheetPagerAdapter;
        penIconList = context.getResources().obtainTypedArray(R.array.note_pen_icon_list);
        penColorList = context.getResources().getIntArray(R.array.note_pen_color_list);
        markerIconList = context.getResources().obtainTypedArray(R.array.note_marker_icon_list);
        // Read from the same resource array as penColorList, so marker colors are matched against
        // the pen color entries.
        markerColorList = context.getResources().getIntArray(R.array.note_pen_color_list);
        penStrokeWidthList = context.getResources().obtainTypedArray(R.array.note_pen_stroke_width_list);

        // Defaults are the pen color at index 2 and stroke width at index 1, and the marker color
        // at index 3 and stroke width at index 3.
        if (sPenColor == 0)
            sPenColor = penColorList[2];
        if (sPenStrokeWidth == 0)
            sPenStrokeWidth = penStrokeWidthList.getDimensionPixelSize(1, 0);
        if (sMarkerColor == 0)
            sMarkerColor = markerColorList[3];
        if (sMarkerStrokeWidth == 0)
            sMarkerStrokeWidth = penStrokeWidthList.getDimensionPixelSize(3, 0);

        // The adapter starts with the pen settings, so getPenMode reports PEN until another tool
        // is chosen.
        sheetPagerAdapter.setNotePenColor(sPenColor);
        sheetPagerAdapter.setNotePenStrokeWidth(sPenStrokeWidth);
    }

    /**
     * Puts the adapter into the chosen tool's state; the eraser case only sets the flag and keeps
     * the last color and width.
     */
    private void setPenMode(PenMode mode) {
        switch (mode) {
        	case PEN:
				sheetPagerAdapter.enableNoteEraserMode(false);
				sheetPagerAdapter.setNotePenColor(sPenColor);
				sheetPagerAdapter.setNotePenStrokeWidth(sPenStrokeWidth);
        		break;
        	case MARKER:
        		sheetPagerAdapter.enableNoteEraserMode(false);
        		// The marker draws with the stored color at 30% of its alpha: an opaque color with
        		// alpha 255 becomes alpha (int) 76.5 = 76.
        		sheetPagerAdapter.setNotePenColor(NotePanelDialog.getMarkerColorByPenColor(sMarkerColor));
				sheetPagerAdapter.setNotePenStrokeWidth(sMarkerStrokeWidth);
				break;
			case ERASER:
    			sheetPagerAdapter.enableNoteEraserMode(true);
        		break;
		}
    }
    
    /**
     * A color found as-is in penColorList means PEN; otherwise the alpha is forced to opaque and
     * matched against markerColorList for MARKER; a color in neither list falls back to PEN.
     */
    private PenMode getPenMode() {
        PenMode mode = PenMode.PEN;
    	if (sheetPagerAdapter.isNoteEraseMode()) {
    		mode = PenMode.ERASER;
    	} else {
			int penColor = sheetPagerAdapter.getNotePenColor();
			int colorIndex = getPenColorIndex(penColor, penColorList);
			if (colorIndex != -1) {
				mode = PenMode.PEN;
			} else {
				colorIndex = getPenColorIndex(getPenColorByMarkerColor(penColor), markerColorList);
				if (colorIndex != -1) {
					mode = PenMode.MARKER;
				} else {
					mode = PenMode.PEN;
				}
			}
    	}

    	return mode;
    }
    
    /**
     * Linear search returning the first matching index, or -1 when the color is absent.
     */
    private int getPenColorIndex(int color, int[] colorList) {
    	int retValue = -1;
    	for (int i = 0; i < colorList.length; ++i) {
			if (color == colorList[i]) {
				retValue = i;
				break;
			}
		}

    	return retValue;
    }

	/**
	 * All three buttons are reset first, so exactly one ends up selected; the inactive pen or
	 * marker keeps its "none" icon.
	 */
	public void updateViews() {
		penIcon.setImageResource(R.drawable.btn_sheet_edit_pen_none);
		markerIcon.setImageResource(R.drawable.btn_sheet_edit_marker_none);
		penButton.setSelected(false);
		markerButton.setSelected(false);
		eraserButton.setSelected(false);
		
		int penColor = sheetPagerAdapter.getNotePenColor();
		PenMode mode = getPenMode();
		
		switch (mode) {
			case PEN:
				// The icon array is indexed in parallel with the color array, so the nth icon must
				// belong to the nth color.
				penIcon.setImageResource(penIconList.getResourceId(getPenColorIndex(penColor, penColorList), 0));
				penLabel.setText(getStrokeWidthLabel(sPenStrokeWidth));
				penButton.setSelected(true);
				break;
			case MARKER:
				markerIcon.setImageResource(markerIconList.getResourceId(
						getPenColorIndex(getPenColorByMarkerColor(penColor), markerColorList), 0));
				markerLabel.setText(getStrokeWidthLabel(sMarkerStrokeWidth));
				markerButton.setSelected(true);
				break;
			case ERASER:
				eraserButton.setSelected(true);
				break;
		}
	}
    
    /**
     * Returns the 1-based position of the width in the stroke width array as two digits, for
     * example "02" for index 1, or an empty string when the width is not in the array.
     */
    private String getStrokeWidthLabel(int strokeWidth) {
    	String label = "";
    	for (int i = 0; i < penStrokeWidthList.length(); ++i) {
    		int width = penStrokeWidthList.getDimensionPixelSize(i, 0);
    		if (width == strokeWidth) {
    			label = String.format("%02d", i + 1);
    			break;
    		}
    	}
    	
    	return label;
    }

    /**
     * Keeps the RGB channels and forces full opacity, undoing the alpha reduction of
     * getMarkerColorByPenColor.
     */
    public static int getPenColorByMarkerColor(int markerColor) {
    	return Color.rgb(Color.red(markerColor), Color.green(markerColor), Color.blue(markerColor)); 
    }
    
    public static int getMarkerColorByPenColor(int penColor) {
    	return Color.argb((int) (0.3 * Color.alpha(penColor)), Color.red(penColor), Color.green(penColor), Color.blue(penColor)); 
	}


	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note_panel);
        Window window = getWindow();
        // As in NoteEraserDialog, touches outside the bar still reach the sheet behind it, which
        // lets the user draw while the toolbar is open.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.gravity = Gravity.TOP;
        window.setAttributes(wlp);

        findViewById(R.id.top_control_back).setOnClickListener(this);
		
        penButton = findViewById(R.id.note_pen_button);
        penButton.setOnClickListener(this);
        penIcon = (ImageView) findViewById(R.id.note_pen_icon);
        penLabel = (TextView) findViewById(R.id.note_pen_label);        
        
        markerButton = findViewById(R.id.note_marker_button);
        markerButton.setOnClickListener(this);
        markerIcon = (ImageView) findViewById(R.id.note_marker_icon);
        markerLabel = (TextView) findViewById(R.id.note_marker_label);
    	
        
        eraserButton = findViewById(R.id.note_eraser_button);
        eraserButton.setOnClickListener(this);
        
        undoButton = (ImageView) findViewById(R.id.note_undo_button);
        undoButton.setOnClickListener(this);
        findViewById(R.id.note_exit_button).setOnClickListener(this);
        
        // Fills in the toolbar state from the adapter before note mode is turned on.
        updateViews();

        // pause playback and switch the sheet to note mode
        if (player.isPlaying()) {
            player.pause();
        }
        sheetPagerAdapter.enableNodeMode(true);

    }

	@Override
	protected void onStop() {
		super.onStop();

		// leave note mode when the panel closes
		sheetPagerAdapter.enableNodeMode(false);
	}

	@Override
	@Instrumented
	public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // The tool buttons first change the adapter state and refresh the toolbar, then toggle
        // their sub-dialog.
        switch (view.getId()) {
        	case R.id.top_control_back:
    		case R.id.note_exit_button:
                dismiss();
                break;
            case R.id.note_pen_button:
            	setPenMode(PenMode.PEN);
            	updateViews();
            	startPenColorDialog(false);
                break;
            case R.id.note_marker_button:
            	setPenMode(PenMode.MARKER);
            	updateViews();
            	startPenColorDialog(true);
                break;
            case R.id.note_eraser_button:
            	setPenMode(PenMode.ERASER);
            	updateViews();
            	startEraserDialog();
                break;
            case R.id.note_undo_button:
            	sheetPagerAdapter.undoNote();
            	break;
        }
	}
    
	private void startEraserDialog() {
		// Tapping the eraser button while its popup is showing only closes that popup, which makes
		// the button a toggle.
		if (currentPenDialog != null && currentPenDialog instanceof NoteEraserDialog) {
			if (currentPenDialog.isShowing()) {
				currentPenDialog.dismiss();
				currentPenDialog = null;
				return;
			}
		}
		
		// Any other sub-dialog still showing is closed first; its own dismiss listener then
		// refreshes the toolbar.
		if (currentPenDialog != null && currentPenDialog.isShowing())
			currentPenDialog.dismiss();

		currentPenDialog = new NoteEraserDialog(getContext(), sheetPagerAdapter);
		currentPenDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The eraser popup can turn eraser mode off through clear all, so the toolbar is
				// refreshed when the popup closes.
				updateViews();
			}
		});
		VdsAgent.showDialog(currentPenDialog);
	}

	private void startPenColorDialog(boolean isMarker) {
		if (currentPenDialog != null && currentPenDialog instanceof NotePenColorPaletteDialog
				&& currentPenDialog.isShowing()) {
			NotePenColorPaletteDialog dlg = (NotePenColorPaletteDialog) currentPenDialog;
			// Only a palette of the same kind toggles closed; a pen palette open when the marker
			// button is tapped is replaced by a marker palette.
			if (dlg.isMarker() == isMarker) {
				currentPenDialog.dismiss();
				currentPenDialog = null;
				return;
			}
		}

		if (currentPenDialog != null && currentPenDialog.isShowing())
			currentPenDialog.dismiss();

		currentPenDialog = new NotePenColorPaletteDialog(getContext(), sheetPagerAdapter, isMarker);
		currentPenDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The palette can change the adapter's color or width, so the toolbar is refreshed
				// after it closes.
				updateViews();
			}
		});

		VdsAgent.showDialog(currentPenDialog);
	}			

}
