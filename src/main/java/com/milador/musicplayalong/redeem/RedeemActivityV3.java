/*
 * Shows the user's redeem history as rows added to a vertical layout, with a hint view shown when
 * there is nothing to list. onCreate sets up the action bar and layout and shows the hint before
 * any data arrives. Every onResume starts an asynchronous fetch through AppModelManager behind a
 * progress dialog. The inner handler rebuilds the rows from the result, or on failure closes the
 * dialog and may show a network or re-login dialog. The data field keeps the last list shown and
 * decides whether the hint is visible.
 */
package com.milador.musicplayalong.redeem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.RedeemHistory;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class RedeemActivityV3 extends MiladorActivity {
    /**
     * Null until the first result arrives; updateViews treats null and an empty list the same way.
     */
    private List<RedeemHistory> data;
    private View emptyHistoryHint;
    private LinearLayout historyListLayout;

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        ActionBarHelper.getGartetorActionBar(this, activityHelper,
                getString(R.string.redeem_history_actionbar_title), true, null);
        setContentView(R.layout.redeem_layout_v3);
        emptyHistoryHint = findViewById(R.id.empty_history_hint);
        historyListLayout = (LinearLayout) findViewById(R.id.redeem_history);
        // data is still null at this point, so the empty hint is visible until the fetch
        // completes.
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume means that returning to this screen reloads the history from
        // the model.
        loadRedeemHistory();
    }

    private void loadRedeemHistory(){
        AppModelManager modelManager = AppModelManager.shared();
        MusicPlayAlongTask<List<RedeemHistory>> task = modelManager.asyncFeatchRedeemHistory(new RedeemHistoryHandler());
        // The dialog from showProgressDialog is handed to handleProgress together with the task;
        // every handler callback calls closeProgress.
        handleProgress(task, GartetorUtils.showProgressDialog(this, R.layout.progressbar, null));
    }

    private void updateViews() {
        if (data == null || data.isEmpty()) {
            emptyHistoryHint.setVisibility(View.VISIBLE);
        } else {
            emptyHistoryHint.setVisibility(View.GONE);
        }
    }

    private void updateHistoryList(List<RedeemHistory> data) {
        // A null result becomes an empty list, so the loop below is skipped, the field is never
        // null afterwards, and the hint is shown.
        if (data == null) {
            data = new ArrayList<RedeemHistory>();
        }
        this.data = data;
        // Existing rows are cleared first, so reloading on each resume replaces the list instead
        // of adding duplicate rows.
        historyListLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        this.data = data;
        for (RedeemHistory history : data) {
            // Inflating with the list as parent but without attaching lets the row take that
            // parent's layout params; it is added explicitly with addView below.
            View item = inflater.inflate(R.layout.redeem_history_item, historyListLayout, false);
            TextView title = (TextView) item.findViewById(R.id.item_title);
            title.setText(history.getTitle());
            TextView message = (TextView) item.findViewById(R.id.message);
            message.setText(history.getSubTitle());
            TextView date = (TextView) item.findViewById(R.id.date);
            // Removes every space followed by a two-digit:two-digit:two-digit time. For example,
            // "X 12:34:56" becomes "X", so only the date part is displayed.
            date.setText(history.getRedeemDate().replaceAll(" \\d\\d:\\d\\d:\\d\\d", ""));
            historyListLayout.addView(item);
        }
        // Updates the hint only after the field holds the new list.
        updateViews();
    }


    /**
     * Result callbacks for the fetch; every path closes the progress dialog so it is never left
     * open.
     */
    private class RedeemHistoryHandler extends GartetorAPIResultHandlerV3<List<RedeemHistory>> {

        @Override
        protected void postResult(String action, List<RedeemHistory> result) {
            updateHistoryList(result);
            RedeemActivityV3.this.closeProgress();
        }

        @Override
        public void postException( int code, String message) {
            RedeemActivityV3.this.closeProgress();
        }

        @Override
        public void postNeedRetry( MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            RedeemActivityV3.this.closeProgress();
            AlertDialogUtils.showNetworkNotWorkingDialog(RedeemActivityV3.this, manager, task);
        }

        @Override
        public void postUnavailableTokenId( MusicPlayAlongTask task) {
            RedeemActivityV3.this.closeProgress();
            UserUtils.showReLoginDialog(RedeemActivityV3.this);
        }
    }
}
