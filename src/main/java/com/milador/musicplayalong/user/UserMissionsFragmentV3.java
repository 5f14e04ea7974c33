/*
 * Lists one user's missions in two sections: running missions with their action shown, then
 * receiving and received missions without it. The user id is the last path segment of the hosting
 * activity's intent URI, read in onActivityCreated. onResume starts a single fetch while no data
 * and no error are held; the result is stored and updateViews rebuilds both sections. onDestroy
 * unsubscribes any pending fetch.
 */
package com.milador.musicplayalong.user;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.Mission;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.MissionView;

import java.util.List;

public class UserMissionsFragmentV3 extends MiladorBaseFragment {

    private PackedMissions data;
    private String userId;
    private LinearLayout runningMissionView;
    private LinearLayout completedMissionView;
    private TextView emptyBackground;

    private int errorCode;

    private RxUtils.ResponseSubscriber<PackedMissions> missionsSubscriber;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Uri routeUri = getActivity().getIntent().getData();
        // Assumes the hosting activity's intent carries a URI.
        userId = routeUri.getLastPathSegment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_missions_layout_v3, container, false);
        runningMissionView = (LinearLayout) view.findViewById(R.id.running_mission);
        completedMissionView = (LinearLayout) view.findViewById(R.id.completed_mission);
        emptyBackground = (TextView) view.findViewById(R.id.empty_background_image);
        // If data is already held, for example when the view is rebuilt, the lists are drawn at
        // once; otherwise the empty hint is just hidden.
        updateViews();
        return view;
    }

    private void updateViews() {

        if (errorCode != 0) {
            // That error code shows the no-permission hint; any other non-zero code leaves the
            // views as they are.
            if (errorCode == 20000087) {
                emptyBackground.setVisibility(View.VISIBLE);
                emptyBackground.setText(R.string.user_home_friend_no_permission_background_hint);
            }
            return;
        }
        emptyBackground.setVisibility(View.GONE);
        // Null data means the fetch is still pending, so the sections stay empty.
        if (data == null) return;

        // Each container is cleared before filling so repeated calls do not duplicate rows; the
        // completed section gets receiving missions first, then received ones.
        runningMissionView.removeAllViews();
        addMissionList(runningMissionView, data.getRunningMissions(), true);
        completedMissionView.removeAllViews();
        addMissionList(completedMissionView, data.getReceivingMissions(), false);
        addMissionList(completedMissionView, data.getReceivedMissions(), false);
    }

    private void addMissionList(LinearLayout container, List<Mission> missions, boolean showAction) {
        // A null or empty list adds nothing to the container.
        if (missions == null || missions.size() == 0) return;

        for (Mission mission : missions) {
            MissionView missionView = new MissionView(getContext());
            // The action is shown only for running missions.
            missionView.showAction(showAction);
            missionView.bindData(mission);
            container.addView(missionView);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Held data or an error stops later resumes from fetching again.
        if (data == null && errorCode == 0) {
            loadUserMissions(userId);
        }
    }

    @Override
    public void onDestroy() {
        // A pending fetch is dropped with the fragment, so its result builds no views without a
        // context.
        if (missionsSubscriber != null) {
            missionsSubscriber.unsubscribe();
            missionsSubscriber = null;
        }
        super.onDestroy();
    }

    private void loadUserMissions(String userId) {
        // With no user id nothing is fetched, and the sections stay empty.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // Kept in a field so onDestroy can unsubscribe it.
        missionsSubscriber = new RxUtils.ResponseSubscriber<PackedMissions>(getContext(), true) {
                    @Override
                    public void onResponseNext(PackedMissions missions) {
                        onLoadedUserMissions(missions);
                    }
                };
        AppModelManager.shared()
                .asyncFetchUserMissions(userId)
                .subscribe(missionsSubscriber);
    }

    private void onLoadedUserMissions(PackedMissions missions) {
        this.data = missions;
        updateViews();
    }
}
