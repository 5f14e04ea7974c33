package com.milador.lib.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

/**
 * <p>
 * The base class for all of the activity in Milador.
 * <p>
 */
public class MiladorActivity extends Activity implements ActivityHelper.ApplicationDisplayListener, AppCompatCallback {

    /**
     * One helper per activity. Each lifecycle callback below is forwarded to it with this
     * activity.
     */
    protected final ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On the way up the helper runs after super, so the platform state is set first.
        activityHelper.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        activityHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        activityHelper.onPause(this);
    }

    /**
     * Explicitly do the release action for this object which within attach
     * state.
     */
    @Override
    protected void onDestroy() {
        // On the way down the helper runs before super, so its cleanup still sees a live activity.
        // onStop follows the same order.
        activityHelper.onDestory(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        activityHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        activityHelper.onStop(this);

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        activityHelper.onRestart(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach state feeds isAttached(). Detach is where the handled progress and tasks are
        // released.
        activityHelper.onAttach();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        activityHelper.onDetach();
    }

    /**
     * This give a way to handle the progress action for MiladorActivity,
     * if the object detach from window, then canceled the task and release
     * the progress instance.
     * <p>
     * <br> Recommend use the handleProgress method after super.onCreate(Bundle) action.
     * 
     * @param dialog - the progress dialog.
     */
    public void handleProgress(ProgressDialog dialog) {
        activityHelper.handleProgress(dialog);
    }

    /**
     * This give a way to handle the progress action for MiladorActivity,
     * if the object detach from window, then canceled the task and release
     * the progress instance.
     * <p>
     * <br> Recommend use the handleProgress method after super.onCreate(Bundle) action.
     * 
     * @param asyncTask - the progress used task.
     * @param dialog - the progress dialog.
     */
    public void handleProgress(MusicPlayAlongTask asyncTask, ProgressDialog dialog) {
        activityHelper.handleProgress(asyncTask, dialog);
    }

    /**
     * Try to close the opened progress when the task will be canceled and
     * release the instance of ProgressDialog.
     */
    public void closeProgress() {
        activityHelper.closeProgress();
    }

    /**
     * Empty hooks for the helper's display listener. Subclasses override them to react to the app
     * going to background or foreground.
     */
    @Override
    public void onBackground(Context context) {

    }

    @Override
    public void onForeground(Context context) {

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The helper is told before every launch path, the request-code, array and if-needed forms
        // included, so no path skips it.
        activityHelper.onStartActivity(this, intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        activityHelper.onStartActivity(this, intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivities(Intent[] intents) {
        activityHelper.onStartActivity(this, intents);
        super.startActivities(intents);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        activityHelper.onStartActivity(this, intent);
        return super.startActivityIfNeeded(intent, requestCode);
    }

    /**
     * This a way to generate the ModelApiBuilder for ModelApi, you need set the required parameters.
     * <p> Recommend use the modelApiBuilder after super.onCreate(Bundle) action.
     * 
     * @return ModelApiBuilder
     */
    public ModelApi.ModelApiBuilder modelApiBuilder() {
        // Build after super.onCreate, since the builder comes from the helper.
        return activityHelper.modelApiBuilder();
    }

    /**
     * This method give a way to set the ModelApiCreateFactory, this factory is used to generate the model api.
     * 
     * @param factory - custom the factory to generate the value of expected value.
     */
    public void setModelApiCreateFactory(ModelApiCreateFactory factory) {
        this.activityHelper.setModelApiCreateFactory(factory);
    }

    /**
     * Manages the api so that its running task is canceled when the
     * activity or fragment is detached.
     * 
     * @param api
     * 
     * @see ModelApi
     * @see MiladorActivity#onDetachedFromWindow()
     * @see MiladorBaseFragment#onDetach()
     */
    public void manageModelApi(ModelApi api) {
        this.activityHelper.manageModelApi(api);
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void onOptionsMenuCreated(Menu menu) {

    }

    @Override
    public void onSupportActionModeStarted(ActionMode action) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode action) {

    }

    /**
     * Method that is invoked when a badge on button 2 is clicked.
     * 
     * To handle the click event, you should override this method.
     * 
     * @param menuItem
     */
    protected void onBadgeButton2Click(MenuItem menuItem) {

    }

    /**
     * Method that is invoked when a badge on button 1 is clicked.
     * 
     * To handle the click event, you should override this method.
     * 
     * @param menuItem
     */
    protected void onBadgeButton1Click(MenuItem menuItem) {

    }

    /**
     * This a way to determine this object is attached for window or not.
     * 
     * @return boolean
     */
    public boolean isAttached() {
        return this.activityHelper.isAttached();
    }

    protected Toolbar bindToolbarContentView(Bundle savedState, int layoutId, int toolbarViewId) {
        return this.activityHelper.bindViewWithCustomActionBar(this, this, savedState, layoutId, toolbarViewId);
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null leaves the action mode to the default handling.
        return null;
    }
}
