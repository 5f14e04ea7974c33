/*
 * Lets the user send a message to support, choosing a question category from a server-loaded list
 * and entering a phone number and text. On create the category list is fetched through a ModelApi
 * task with a progress indicator. ContactQuestionTypeHandler closes the progress and posts the
 * list to the main thread, where it is stored and the category label refreshed. categoryIndex,
 * starting at 0, is shared by the label, the choice dialog and the send request. Until the list
 * arrives, tapping the category or the send button does nothing.
 */
package com.milador.musicplayalong.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ContactQuestionType;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;

import java.util.List;

public class ContactGartetorActivityV3 extends GartetorActivity implements View.OnClickListener {
    /**
     * Null until loaded; the category and send paths treat null as not ready.
     */
    private List<ContactQuestionType> contactQuestionTypeList;
    /**
     * Index into contactQuestionTypeList of the chosen category; only the dialog's confirm button
     * changes it after create.
     */
    private int categoryIndex;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper
                .getGartetorActionBar(this, activityHelper, getString(R.string.contact_us_actionbar_title), true, null);
        setContentView(R.layout.contact_us_layout_v3);

        findViewById(R.id.send_button).setOnClickListener(this);
        findViewById(R.id.category).setOnClickListener(this);
        GartetorUser user = UserUtils.getUser(this);
        // Prefills the phone field with the stored mobile number when there is one.
        if (user != null && !TextUtils.isEmpty(user.getMobileNumber())) {
            ((TextView) findViewById(R.id.phone_number)).setText(user.getMobileNumber());
        }
        categoryIndex = 0;
        getContactQuestionType();
        updateViews();
    }

    @Override protected void onPause() {
        // Hides the soft keyboard from the focused field before the activity pauses.
        if (getCurrentFocus() != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    private void updateViews() {
        // Once the list is set, an entry must exist at categoryIndex; before that the label is
        // left unchanged.
        if (contactQuestionTypeList != null) {
            TextView category = (TextView) findViewById(R.id.category);
            category.setText(contactQuestionTypeList.get(categoryIndex).getQuestionType());
        }
    }

    private void getContactQuestionType() {
        // The handler is attached before create and start, so the loaded list is delivered to it.
        ModelApi.ModelApiBuilder apiBuilder = modelApiBuilder();
        apiBuilder.setPostResultListener(new ContactQuestionTypeHandler());
        TaskRunner<List<ContactQuestionType>> run = new TaskRunner<List<ContactQuestionType>>() {
            @Override public void run(ModelApi api, TaskResultListener<List<ContactQuestionType>> l) {
                api.showProgress(AppModelManager.shared().getContactQuestTypeList(l));
            }
        };
        apiBuilder.create().start(run);
    }

    /**
     * Must run on the main thread because it stores the list and updates the category label.
     */
    @UiThread private void onContactQuestionTypeLoaded(List<ContactQuestionType> list) {
        this.contactQuestionTypeList = list;
        updateViews();
    }

    private void sendMessageToUs() {
        if (contactQuestionTypeList == null) {
            return;
        }
        // Any entry missing its id or type closes the screen without sending.
        for (ContactQuestionType c : contactQuestionTypeList) {
            if (c == null || c.getQuestionId() == null || c.getQuestionType() == null) {
                finish();
                return;
            }
        }
        String phoneNumber = ((EditText) findViewById(R.id.phone_number)).getText().toString().trim();
        String contact = ((EditText) findViewById(R.id.contact_content)).getEditableText().toString();
        String contactId = contactQuestionTypeList.get(categoryIndex).getQuestionId();
        // The phone is trimmed and must be non-empty and at most 100 characters; the message text
        // itself is not checked.
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, getString(R.string.contact_us_phone_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() > 100) {
            Toast.makeText(this, getString(R.string.contact_us_phone_too_long), Toast.LENGTH_SHORT).show();
            return;
        }
        // The empty-string arguments are sent as they are; on success a toast confirms and the
        // screen closes.
        subscribe(AppModelManager.shared().sendIssueToGartetor("", "", phoneNumber, contactId, "", contact),
                new RxUtils.ResponseSubscriber<String>(this) {
                    @Override public void onResponseNext(String response) {
                        Toast.makeText(ContactGartetorActivityV3.this, "成功送出", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.category:
                if (contactQuestionTypeList == null) {
                    return;
                }
                // The dialog opens only when every entry has both an id and a type.
                for (ContactQuestionType c : contactQuestionTypeList) {
                    if (c == null || c.getQuestionId() == null || c.getQuestionType() == null) {
                        return;
                    }
                }
                // Builds the labels in list order for the single-choice dialog, which preselects
                // categoryIndex.
                String[] array = new String[contactQuestionTypeList.size()];
                for (ContactQuestionType question : contactQuestionTypeList) {
                    array[contactQuestionTypeList.indexOf(question)] = question.getQuestionType();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                        .setSingleChoiceItems(array, categoryIndex, null)
                        .setPositiveButton(R.string.global_button_confirm, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // The choice list has no click listener, so the selection is read
                                // only when confirm is pressed; cancel keeps the old index.
                                categoryIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                updateViews();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.global_button_cancel, null);
                builder.show();
                break;
            case R.id.send_button:
                sendMessageToUs();
                break;
        }
    }

    /**
     * Closes the progress indicator and ignores a null result, leaving the list null. A non-null
     * list is posted to the main handler so onContactQuestionTypeLoaded runs on the UI thread.
     * Both branches return false.
     */
    private class ContactQuestionTypeHandler implements ModelApi.PostResultListener<List<ContactQuestionType>> {
        @Override public boolean postResult(ModelApi api, String action, final List<ContactQuestionType> result) {
            api.closeProgress();
            if (result == null) {
                return false;
            }
            getMainHandler().post(new Runnable() {
                @Override public void run() {
                    onContactQuestionTypeLoaded(result);
                }
            });
            return false;
        }
    }
}
