/*
 * Shows one mission as an icon, a title, a subtitle and one status-specific action row chosen from
 * the mission's status code. bindData first hides every row. Unless showAction was turned off, it
 * then reveals the row for statuses 1 to 4 and fills in the remaining days, the progress or a
 * date. The run and receive listeners tag their buttons with the mission bound at the time of the
 * call, so they belong after bindData.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.Mission;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MissionView extends LinearLayout {

    private Mission mission;

    private ImageView icon;
    private TextView title;
    private TextView subTitle;

    private View recentAction;
    private View runningAction;
    private View receivingAction;
    private View receivedAction;
    private boolean showAction;
    private TextView recentRemindingText;

    private TextView runningRemindingText;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView receivingDate;
    private TextView receivedDate;

    public MissionView(Context context) {
        super(context);
        init(context, null);
    }

    public MissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MissionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.mission_view, this, true);
        setOrientation(LinearLayout.HORIZONTAL);

        //圖示和文字
        icon = (ImageView) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.title);
        subTitle = (TextView) findViewById(R.id.subtitle);

        //即將開始
        recentAction = findViewById(R.id.recent_action);
        //進行中
        runningAction = findViewById(R.id.running_action);
        //領取中
        receivingAction = findViewById(R.id.receiving_action);
        //已領取
        receivedAction = findViewById(R.id.received_action);

        // Action rows are shown by default; showAction only takes effect at the next bindData
        // call.
        showAction = true;

        //剩餘文字 (即將開始)
        recentRemindingText = (TextView) findViewById(R.id.recent_reminding_text);
        //進度文字、進度條、剩餘文字(進行中)
        runningRemindingText = (TextView) findViewById(R.id.running_reminding_text);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // 領取中
        receivingDate = (TextView) findViewById(R.id.receiving_date_text);
        // 已領取
        receivedDate = (TextView) findViewById(R.id.received_date_text);
    }

    public void showAction(boolean show){
        showAction = show;
    }

    /**
     * 取得任務狀態，依照狀態隱藏/顯示動作列
     */
    public void bindData(Mission mission) {
        this.mission = mission;

        int status = mission.getStatusInt();

        // 3: 領取中, 4: 已領取
        if (status == 3 || status == 4) {
            icon.setImageResource(R.drawable.ic_my_award_on);
        } else {
            icon.setImageResource(R.drawable.ic_my_award_off);
        }

        title.setText(mission.getTitle());
        subTitle.setText(mission.getSubTitle());

        // Everything is hidden first so that a reused view never keeps a previous mission's row; a
        // status outside 1 to 4 ends with no row shown.
        recentAction.setVisibility(GONE);
        recentRemindingText.setVisibility(GONE);

        runningAction.setVisibility(GONE);
        runningRemindingText.setVisibility(GONE);

        receivingAction.setVisibility(GONE);
        receivedAction.setVisibility(GONE);

        // With actions turned off, only the icon, title and subtitle reflect the mission.
        if(!showAction){
            return;
        }
        switch (status) {
            case 1:
                recentAction.setVisibility(VISIBLE);
                recentRemindingText.setVisibility(VISIBLE);
                recentRemindingText.setText(getRemainingDateString(getContext(), mission.getEndDateObject()));
                break;

            case 2:
                runningAction.setVisibility(VISIBLE);
                runningRemindingText.setVisibility(VISIBLE);
                runningRemindingText.setText(getRemainingDateString(getContext(), mission.getEndDateObject()));
                // The text and the bar use the same two numbers: 3 of 5 shows "3/5", with the bar
                // at 3 out of a maximum of 5.
                progressText.setText(mission.getCurrentRate() + "/" + mission.getTotalRate());
                progressBar.setMax(mission.getTotalRate());
                progressBar.setProgress(mission.getCurrentRate());
                break;

            case 3:
                receivingAction.setVisibility(VISIBLE);
                receivingDate.setText(getDateString(mission.getCompletedDateObject()));
                break;

            case 4:
                receivedAction.setVisibility(VISIBLE);
                receivedDate.setText(getDateString(mission.getReceivedDateObject()));
                break;
        }
    }

    // 顯示剩餘天數
    private String getRemainingDateString(Context context, Date end) {

        Date now = new Date();

        // Milliseconds left until the end, measured by the device clock. A past end returns null,
        // which leaves the reminder text empty.
        long diff = end.getTime() - now.getTime();

        if (diff < 0) {
            return null;
        }

        long second = diff / 1000;
        long minute = second / 60;
        long hour = minute / 60;
        // Whole days by integer division, so partial days are dropped: 47 hours left gives 1 day.
        long day = hour / 24;

        return context.getString(R.string.my_mission_remaining_date, day);
    }

    private String getDateString(Date date) {
        // Builds a new formatter on each call, using the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        return formatter.format(date);
    }

    public void setRunClickListener(OnClickListener listener) {
        findViewById(R.id.run_button).setOnClickListener(listener);
        // The tag is the mission from the last bindData before this call; a later bindData does
        // not update it.
        findViewById(R.id.run_button).setTag(mission);
    }

    public void setReceiveClickListener(OnClickListener listener) {
        findViewById(R.id.receive_button).setOnClickListener(listener);
        findViewById(R.id.receive_button).setTag(mission);
    }
}
