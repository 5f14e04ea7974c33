/*
 * Shows the outcome of a redemption from the intent extras type, content, msg and cover, with
 * buttons that return to a home tab by sending a local GOTO_HOME_PAGE broadcast carrying one of
 * the home_tab_tags. onCreate fills a Reward from the extras and calls updateViews, which picks
 * the cover style, the description and which button shows. For course-type rewards it shows a
 * teacher id form instead; confirm calls bindTeacher, whose success jumps to the tab at index 2
 * with a toast and whose failure re-enables confirm and shows an error line that the next edit
 * hides.
 */
package com.milador.musicplayalong.redeem;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.ui.GartetorActionBar;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.BindTeacherResult;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import rx.Observable;

public class RedeemResultActivity extends GartetorActivity {

    /**
     * Created only for course-type rewards; handleBindTeacherFail is reached only after its click
     * listener has been set, so it is not null there.
     */
    private Button bindConfirm;
    private Reward redeem;
    /**
     * Last id submitted through the form, set just before bindTeacher is called.
     */
    private int teacherId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, "商品兑换", true, new GartetorActionBar.OnActionBarItemClickListener() {
            @Override
            public void onCenterItemClicked(View view) {

            }

            @Override
            public void onHomeItemClicked(View view) {
                // The activity does not finish itself here; it only sends a broadcast asking for
                // the first tag of home_tab_tags.
                Intent intent = new Intent("com.milador.musicplayalong.action.GOTO_HOME_PAGE");
                intent.putExtra("extra_parent_tag", getResources().getStringArray(R.array.home_tab_tags)[0]);
                LocalBroadcastManager.getInstance(RedeemResultActivity.this).sendBroadcast(intent);
            }

            @Override
            public void onButton1Clicked(View view) {

            }

            @Override
            public void onButton2Clicked(View view) {

            }
        });

        ((ImageView)findViewById(R.id.back_image_view)).setImageResource(R.drawable.ic_actionbar_close);
        setContentView(R.layout.redeem_result_layout);

        findViewById(R.id.my_product_button).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent("com.milador.musicplayalong.action.GOTO_HOME_PAGE");
                // Index 2 of home_tab_tags, the same tab openMyProductListFragment opens after a
                // teacher is bound.
                intent.putExtra("extra_parent_tag", getResources().getStringArray(R.array.home_tab_tags)[2]);
                LocalBroadcastManager.getInstance(RedeemResultActivity.this).sendBroadcast(intent);
            }
        });

        findViewById(R.id.mine_button).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent("com.milador.musicplayalong.action.GOTO_HOME_PAGE");
                // Index 3 of home_tab_tags; updateViews decides whether this button or the one
                // above is visible.
                intent.putExtra("extra_parent_tag", getResources().getStringArray(R.array.home_tab_tags)[3]);
                LocalBroadcastManager.getInstance(RedeemResultActivity.this).sendBroadcast(intent);
            }
        });

        redeem = new Reward();
        // getStringExtra yields null for a missing extra; the later checks use TextUtils.isEmpty
        // and TextUtils.equals, which accept null.
        redeem.setType(getIntent().getStringExtra("type"));
        redeem.setContent(getIntent().getStringExtra("content"));
        redeem.setDisplayMessage(getIntent().getStringExtra("msg"));
        redeem.setCover(getIntent().getStringExtra("cover"));

        updateViews();
    }

    @UiThread
    private void updateViews() {
        // Course-type covers are bound with false as the last argument and all others with true;
        // with no cover the default loading image is shown.
        if(!TextUtils.isEmpty(redeem.getCover())) {
            if(redeem.isRedeemCourseType()){
                GartetorUtils.bindCoverImageToImageView(redeem.getCover(), (ImageView)findViewById(R.id.cover_image), false);
            }else{
                GartetorUtils.bindCoverImageToImageView(redeem.getCover(), (ImageView)findViewById(R.id.cover_image), true);
            }
        } else {
            ((ImageView)findViewById(R.id.cover_image)).setImageResource(R.drawable.img_default_loading);
        }

        // Without a message the description keeps the text it already has.
        if(!TextUtils.isEmpty(redeem.getDisplayMessage())) {
            ((TextView)findViewById(R.id.description)).setText(redeem.getDisplayMessage());
        }

        // Types 3 and 5 show the mine button; any other type, null included, shows the product
        // button.
        if(TextUtils.equals(redeem.getType(),"3") || TextUtils.equals(redeem.getType(),"5")){
            findViewById(R.id.my_product_button).setVisibility(View.GONE);
            findViewById(R.id.mine_button).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.my_product_button).setVisibility(View.VISIBLE);
            findViewById(R.id.mine_button).setVisibility(View.GONE);
        }

        // Checked after the type test so that a course reward hides both buttons whatever its
        // type, leaving the teacher id form as the only action.
        if(redeem.isRedeemCourseType()){
            findViewById(R.id.my_product_button).setVisibility(View.GONE);
            findViewById(R.id.mine_button).setVisibility(View.GONE);
            findViewById(R.id.input_teacher_id_container).setVisibility(View.VISIBLE);

            final EditText editTeacherId = (EditText) findViewById(R.id.input_edit_input);
            SpannableString string = new SpannableString(getString(R.string.mine_input_teacher_id_dialogue_hint));
            // The hint is sized 12dp on phones and 16dp on tablets, in dip because the second
            // argument is true, and the span covers the whole string.
            AbsoluteSizeSpan spanSize = new AbsoluteSizeSpan(12,true);
            if(AppUtils.isTablet(getApplication())){
                spanSize = new AbsoluteSizeSpan(16,true);
            }
            string.setSpan(spanSize, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editTeacherId.setHint(new SpannableString(string));
            // Any edit hides the error line that a failed bind shows.
            editTeacherId.addTextChangedListener(new InputChangerListener());
            bindConfirm = (Button) findViewById(R.id.bt_bind_confirm);
            bindConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    String teacherId = editTeacherId.getText().toString();
                    // Empty or non-integer input returns silently with the button still enabled
                    // and no message shown.
                    if(TextUtils.isEmpty(teacherId)||!GartetorUtils.isInteger(teacherId)){
                        return;
                    }
                    RedeemResultActivity.this.teacherId = Integer.valueOf(editTeacherId.getText().toString());
                    // Disabled while the request runs so it cannot be sent twice; only
                    // handleBindTeacherFail enables it again, so after success it stays off.
                    bindConfirm.setEnabled(false);
                    bindTeacher(RedeemResultActivity.this.teacherId);
                }
            });
        }
    }

    private void openMyProductListFragment() {
        Intent intent = new Intent("com.milador.musicplayalong.action.GOTO_HOME_PAGE");
        intent.putExtra("extra_parent_tag",getResources().getStringArray(R.array.home_tab_tags)[2]);
        LocalBroadcastManager.getInstance(RedeemResultActivity.this).sendBroadcast(intent);
    }

    private void bindTeacher(int teacherId) {
        Observable<PackedData<BindTeacherResult>> observable = AppModelManager.shared().asyncBindTeacher(teacherId);
        subscribe(observable, new RxUtils.ResponseSubscriber<BindTeacherResult>(this){
            @Override
            public void onResponseNext(final BindTeacherResult bindTeacherResult) {
                // A null result produces no UI change, so the confirm button stays disabled.
                if(bindTeacherResult!=null){
                    // The outcome is applied in a Runnable posted through getMainHandler rather
                    // than directly inside the subscriber callback.
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(bindTeacherResult.isSuccess()){
                                openMyProductListFragment();
                                Toast toast =Toast.makeText(RedeemResultActivity.this, getString(R.string.mine_input_teacher_id_toast_bind_teacher_success), Toast.LENGTH_SHORT);
                                // The instanceof test holds for any Toast returned here, so the
                                // toast is shown through VdsAgent.showToast.
                                if (toast instanceof Toast) VdsAgent.showToast(toast);
                                else toast.show();
                            }else{
                                handleBindTeacherFail();
                            }
                        }
                    });
                }
            }
        });
    }

    private void handleBindTeacherFail() {
        bindConfirm.setEnabled(true);
        // VISIBLE here pairs with INVISIBLE in onTextChanged, which keeps the line's space so the
        // form does not shift when it appears or hides.
        findViewById(R.id.input_error_message).setVisibility(View.VISIBLE);
    }


    private class InputChangerListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            findViewById(R.id.input_error_message).setVisibility(View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

}
