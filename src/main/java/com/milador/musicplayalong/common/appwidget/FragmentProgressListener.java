/*
 * Shows task progress as a view inflated into a given container instead of a dialog. Its state
 * lives in the view tree: the progress view is found by its id each time, hidden or shown by
 * visibility, and closed by removing it from the container. onShowProgress removes any earlier
 * progress view before inflating a new one, and inflates only for a task that is neither done nor
 * cancelled. With a null container every call does nothing.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.musicplayalong.R;

public class FragmentProgressListener implements ModelApi.OnCustomizeProgressListener {

    private Context context;
    private MusicPlayAlongTask task;
    private ViewGroup container;
    /**
     * Optional label; null or empty leaves the layout's own text in place.
     */
    private String text;

    public FragmentProgressListener(Context context, ViewGroup container, String text) {
        super();
        this.context = context;
        this.container = container;
        this.text = text;
    }

    public FragmentProgressListener(Context context, ViewGroup container) {
        this(context, container, null);
    }

    @Override
    public void onShowProgress(MusicPlayAlongTask task) {
        if (container == null) {
            return;
        }

        closeProgressDialog();

        this.task = task;
        if (this.task != null && !this.task.isDone() && !this.task.isCancelled()) {
            onShowProgress();
        } else {
            this.task = null;
        }
    }

    private void onShowProgress() {
        // With a root given, inflate attaches the layout to the container and returns the
        // container itself, so the lookup below searches the whole container.
        final View view = LayoutInflater.from(context).inflate(
                R.layout.progressbar, container);
        final View progress = view.findViewById(R.id.gartetor_progressbar);

        if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progress
                    .getLayoutParams();
            // -1 is RelativeLayout.TRUE, which turns the center rule on.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            progress.setLayoutParams(layoutParams);
        }

        if (container instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progress
                    .getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            progress.setLayoutParams(layoutParams);
        }

        if (!TextUtils.isEmpty(text)) {
            TextView textView = (TextView) progress.findViewById(R.id.progress_text);
            textView.setText(text);
        }
    }

    @Override
    public void onCloseProgress() {
        closeProgressDialog();
    }

    @Override
    public boolean isTaskRunning() {
        return task != null && !task.isCancelled() && !task.isRejected()
                && !task.isDone();
    }

    @Override
    public boolean isProgressShowing() {
        if (container == null) {
            return false;
        }

        View progress = container.findViewById(R.id.gartetor_progressbar);
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideProgress() {
        if (isProgressShowing()) {
            View progress = container.findViewById(R.id.gartetor_progressbar);
            // GONE keeps the view in the container, so showProgress can make it visible again;
            // after closeProgressDialog removes it, showProgress finds nothing to show.
            progress.setVisibility(View.GONE);
        }

    }

    @Override
    public void showProgress() {
        if (container == null) {
            return;
        }

        View progress = container.findViewById(R.id.gartetor_progressbar);
        if (!isProgressShowing() && progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
            // The task is cleared before the view is removed, so isTaskRunning returns false at
            // once.
            task = null;
            closeProgressDialog();
        }
    }

    private void closeProgressDialog() {
        if (container != null) {
            View progress = container.findViewById(R.id.gartetor_progressbar);
            // Removes the first view found with the progress id.
            container.removeView(progress);
        }
    }

}
