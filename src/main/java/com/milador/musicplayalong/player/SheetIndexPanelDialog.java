/*
 * Shows a title-less dialog anchored bottom-right that holds one thumbnail per score-mapping entry
 * of the player's music. The current sheet is fully opaque and the others are dimmed to 0.2.
 * onCreate inflates the layout and finds the container before calling updateViews, so updateViews
 * depends on onCreate having run. Tapping a thumbnail turns its 0-based tag into the player's
 * 1-based sheet index and re-highlights the row.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity.MusicScoreMappingVM;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class SheetIndexPanelDialog extends Dialog implements View.OnClickListener {
    private PlayController player;
    private ViewGroup container;

    public SheetIndexPanelDialog(Context context, PlayController player) {
        super(context);
        this.player = player;
    }

    /**
     * Each image is decoded from the file path returned by getInsImage. Views are appended without
     * removing existing children, so every call adds another full set of thumbnails.
     */
    public void updateViews(){
        MusicInfo musicInfo = player.getMusicInfo();
        List<MusicScoreMappingVM> musicScoreMappingList = musicInfo.getMusicScoreMapping();
        for(int i = 0; i < musicScoreMappingList.size(); i++){
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(BitmapFactory.decodeFile(musicScoreMappingList.get(i).getInsImage()));
            // the player's sheet index is 1-based
            if(i == player.getSheetIndex() - 1)
                image.setAlpha(1.0f);
            else
                image.setAlpha(0.2f);
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.player_sheet_index_height));
            // The tag stores the 0-based list position, which onClick converts back; for example,
            // tag 2 sets sheet index 3.
            image.setTag(i);
            image.setOnClickListener(this);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sheet_index_panel);
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.RIGHT|Gravity.BOTTOM;
        // With bottom gravity, y lifts the window up from the bottom edge by the title bar height.
        wlp.y = getContext().getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        window.setAttributes(wlp);

        container = findViewById(R.id.sheet_index_panel_container);
        updateViews();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int index = (Integer)view.getTag();
        player.setSheetIndex(index + 1);
        // Highlighting compares the child position to the tag, which only lines up while the
        // container holds exactly these thumbnails in list order.
        for(int i = 0; i < container.getChildCount(); i++){
            View v = container.getChildAt(i);
            if(i == index)
                v.setAlpha(1);
            else
                v.setAlpha(0.2f);
        }
    }
}
