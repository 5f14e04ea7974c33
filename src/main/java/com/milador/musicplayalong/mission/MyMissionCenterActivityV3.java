/*
 * Shows the user's missions in two tabs chosen by a radio group: one lists running and recent
 * missions, the other lists missions whose rewards are waiting and those already received. Loading
 * first asks for mission logs that are ready to report; if there are any they are reported,
 * otherwise all missions are fetched, and the response becomes the activity's single
 * PackedMissions snapshot. Accepting a mission or redeeming rewards sends a request whose non-null
 * response replaces that snapshot, and each replacement redraws the current tab through
 * onDataLoaded and updateViews.
 */
package com.milador.musicplayalong.mission;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.Mission;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.MissionView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class MyMissionCenterActivityV3 extends GartetorActivity implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener {
    private RadioGroup statusGroup;
    private TextView title;
    private Button receiveAll;
    private TextView emptyBackgroundImage;
    private View buttonDivider;
    private LinearLayout topListView;
    private LinearLayout bottomListView;

    /**
     * Latest snapshot from the server. It is null until the first non-null response arrives, and a
     * null response never clears it.
     */
    private PackedMissions data;
    /**
     * True between onResume and onPause; it is handed to the subscriber of the fallback fetch in
     * Ready2ReportLogsHandler.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, activityHelper,
                getString(R.string.my_mission_actionbar_title), true, null);
        setContentView(R.layout.my_mission_layout_v3);
        title = (TextView) findViewById(R.id.title);
        statusGroup = (RadioGroup) findViewById(R.id.status_radio_group);

        receiveAll = (Button) findViewById(R.id.receive_all_button);
        receiveAll.setOnClickListener(this);
        buttonDivider = findViewById(R.id.button_divider);
        topListView = (LinearLayout) findViewById(R.id.top_list);
        bottomListView = (LinearLayout) findViewById(R.id.bottom_list);
        emptyBackgroundImage = (TextView) findViewById(R.id.empty_background_image);

        statusGroup.setOnCheckedChangeListener(this);
        // Runs before any data exists, so both lists start empty and the empty-state text for the
        // checked tab is shown.
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Fetches only while no snapshot has arrived, so returning to the screen after a
        // successful load keeps the data already shown.
        if (data == null) {
            loadData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void updateViews() {
        // Any checked id other than status_undo, including -1 when nothing is checked, falls into
        // the finished-missions branch.
        if (statusGroup.getCheckedRadioButtonId() == R.id.status_undo) {
            title.setText(R.string.my_mission_title_undo);
            // INVISIBLE rather than GONE keeps the button's space reserved, so the layout does not
            // shift between tabs.
            receiveAll.setVisibility(View.INVISIBLE);
            buttonDivider.setVisibility(View.INVISIBLE);
            // Both lists are emptied before refilling, so a redraw never stacks a second copy of
            // the same missions.
            topListView.removeAllViews();
            bottomListView.removeAllViews();

            if (data != null) {
                addToMissionList(topListView, data.getRunningMissions());
                addToMissionList(bottomListView, data.getRecentMissions());
            }
            emptyBackgroundImage.setText(R.string.my_mission_empty);

        } else {
            title.setText(R.string.my_mission_title_done);
            // The receive-all button appears only when at least one mission is waiting for its
            // reward, the same condition onClick checks before sending.
            if (hasUnReceivedItem()) {
                receiveAll.setVisibility(View.VISIBLE);
                buttonDivider.setVisibility(View.VISIBLE);
            } else {
                receiveAll.setVisibility(View.INVISIBLE);
                buttonDivider.setVisibility(View.INVISIBLE);
            }

            topListView.removeAllViews();
            bottomListView.removeAllViews();

            if (data != null) {
                addToMissionList(topListView, data.getReceivingMissions());
                addToMissionList(bottomListView, data.getReceivedMissions());
            }
            emptyBackgroundImage.setText(R.string.my_mission_no_finished_mission);
        }

        // The empty text shows only when both lists ended with no rows. For example, data is null,
        // or both chosen lists are null or empty.
        if (topListView.getChildCount() == 0 && bottomListView.getChildCount() == 0) {
            emptyBackgroundImage.setVisibility(View.VISIBLE);
        } else {
            emptyBackgroundImage.setVisibility(View.GONE);
        }

    }

    /**
     * Adds one MissionView per mission, in list order; a null or empty list adds nothing. Each
     * view sends its run and receive taps back to this activity's onClick.
     */
    private void addToMissionList(LinearLayout listView, List<Mission> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (Mission item : list) {
            MissionView view = new MissionView(this);
            view.showAction(true);
            view.bindData(item);
            view.setRunClickListener(this);
            view.setReceiveClickListener(this);
            listView.addView(view);
        }
    }

    /**
     * True only when a snapshot exists and its receiving list holds at least one mission.
     */
    private boolean hasUnReceivedItem() {
        if (data != null) {
            List<Mission> list = data.getReceivingMissions();
            if (list != null && list.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Buttons are told apart by view id. For per-mission buttons the Mission comes from the
        // clicked view's tag, and any other kind of tag is ignored.
        switch (v.getId()) {
            case R.id.receive_all_button:
                // A request is sent only when there is something to receive; a null response
                // leaves the current snapshot in place.
                if (data != null && data.getReceivingMissions() != null && !data.getReceivingMissions().isEmpty()) {
                    subscribe(AppModelManager.shared().redeemAllMissionRewords(), (Subscriber) new RxUtils.ResponseSubscriber<PackedMissions>(this) {
                        @Override
                        public void onResponseNext(PackedMissions packedMissions) {
                            if (packedMissions != null) {
                                onDataLoaded(packedMissions);
                            }
                        }
                    });
                }
                break;
            case R.id.run_button:
                if (v.getTag() instanceof Mission) {
                    Mission mission = (Mission) v.getTag();
                    if (mission != null) {
                        // The accept call takes a list, so the single mission is wrapped in a
                        // one-element list; the response replaces the whole snapshot, not just
                        // this mission.
                        List<Mission> missions = new ArrayList<>();
                        missions.add(mission);
                        subscribe(AppModelManager.shared().acceptMissions(missions), (Subscriber) new RxUtils.ResponseSubscriber<PackedMissions>(this) {
                            @Override
                            public void onResponseNext(PackedMissions packedMissions) {
                                if (packedMissions != null) {
                                    onDataLoaded(packedMissions);
                                }
                            }
                        });
                    }

                }
                break;
            case R.id.receive_button:
                if (v.getTag() instanceof Mission) {
                    Mission mission = (Mission) v.getTag();
                    if (mission != null) {
                        // As with run_button, one mission is wrapped in a list, but here its
                        // reward is redeemed.
                        List<Mission> missions = new ArrayList<>();
                        missions.add(mission);
                        subscribe(AppModelManager.shared().redeemMissionRewords(missions), (Subscriber) new RxUtils.ResponseSubscriber<PackedMissions>(this) {
                            @Override
                            public void onResponseNext(PackedMissions packedMissions) {
                                if (packedMissions != null) {
                                    onDataLoaded(packedMissions);
                                }
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    @Instrumented
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        VdsAgent.onCheckedChanged(this, group, checkedId);
        // Switching tabs reloads from the server rather than redrawing at once. The title and
        // lists keep showing the previous tab until onDataLoaded calls updateViews.
        loadData();
    }

    /**
     * Runs getReady2ReportMissionLog under a progress indicator, and the resulting logs go to
     * Ready2ReportLogsHandler, which chooses the next request.
     */
    private void loadData() {
        ModelApi.ModelApiBuilder builder = modelApiBuilder();
        builder.setPostResultListener(new Ready2ReportLogsHandler());
        builder.create().start(new TaskRunner<List<MissionLog>>() {
            @Override
            public void run(ModelApi mApi, TaskResultListener<List<MissionLog>> listener) {
                mApi.showProgress(AppModelManager.shared().getReady2ReportMissionLog(listener));
            }
        });
    }

    /**
     * Chooses the follow-up request from the pending logs. After setting it up on either branch,
     * it closes the progress indicator opened in loadData and returns true.
     */
    private class Ready2ReportLogsHandler implements ModelApi.PostResultListener<List<MissionLog>> {
        @Override
        public boolean postResult(ModelApi modeApi, String tag, List<MissionLog> logs) {
            // Pending mission logs are reported first; without any, all missions are fetched directly
            if (logs == null || logs.isEmpty()) {
                subscribe(AppModelManager.shared().asyncFetchMyAllMissions(), (Subscriber) new RxUtils.ResponseSubscriber<PackedMissions>(MyMissionCenterActivityV3.this) {
                    @Override
                    public void onResponseNext(PackedMissions packedMissions) {
                        if (packedMissions != null) {
                            onDataLoaded(packedMissions);
                        }
                    }
                });
            } else {
                // After reporting, a non-null response is used as it is; a null one triggers the
                // same full fetch as the branch with no logs.
                subscribe(AppModelManager.shared().startReportingMissionLog(logs), (Subscriber) new RxUtils.ResponseSubscriber<PackedMissions>(MyMissionCenterActivityV3.this) {
                    @Override
                    public void onResponseNext(PackedMissions packedMissions) {
                        if (packedMissions != null) {
                            onDataLoaded(packedMissions);
                        } else {
                            subscribe(AppModelManager.shared().asyncFetchMyAllMissions(), (Subscriber) new RxUtils.ResponseSubscriber<PackedMissions>(MyMissionCenterActivityV3.this, resumed) {
                                @Override
                                public void onResponseNext(PackedMissions packedMissions) {
                                    if (packedMissions != null) {
                                        onDataLoaded(packedMissions);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            modeApi.closeProgress();
            return true;
        }
    }

    /**
     * Each response path ends here, so replacing the snapshot and redrawing the checked tab always
     * happen together.
     */
    private void onDataLoaded(PackedMissions missions) {
        this.data = missions;
        updateViews();
    }
}
