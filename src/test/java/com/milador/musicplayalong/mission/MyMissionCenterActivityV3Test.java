/*
 * Tests the mission centre reached from the Me tab, in two tests. The first accepts both missions
 * and writes the player's mission logs straight to the database. It then opens the completed tab
 * and collects one reward, then the rest, checking the credits on the server each time. The second
 * shows the empty message on the completed tab when nothing is done. The top and bottom lists
 * change meaning with the selected tab, so every step waits on their child counts rather than on
 * timing.
 */
package com.milador.musicplayalong.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Mission;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.util.MissionUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 6: missions: accept, progress from the player's logs, one reward and all rewards. */
public class MyMissionCenterActivityV3Test extends AccountTestBase {

    @Test
    public void acceptReportProgressAndReceiveTheRewards() {
        MyMissionCenterActivityV3 center = fromMeTab(openMeTab(), R.id.item_task, MyMissionCenterActivityV3.class);
        LinearLayout top = center.findViewById(R.id.top_list);
        LinearLayout bottom = center.findViewById(R.id.bottom_list);
        // Both missions start in the bottom list; accepting one moves its row to the top list.
        waitFor(() -> bottom.getChildCount() == 2);

        // accept both missions
        button(bottom, "M1", R.id.run_button).performClick();
        waitFor(() -> top.getChildCount() == 1);
        button(bottom, "M2", R.id.run_button).performClick();
        // After both are accepted the bottom list is empty and the top list has both rows.
        waitFor(() -> top.getChildCount() == 2 && bottom.getChildCount() == 0);

        // the player logs three plays of a song and eleven minutes of River Flows (104)
        for (int i = 0; i < 3; i++) {
            // Three logs from obtainMission3 for product 101 stand for three plays.
            MissionUtils.saveLog(MissionUtils.obtainMission3("101"));
        }
        MissionLog practice = MissionUtils.obtainMission4("104");
        // Moving the start 11 * 60 * 1000 = 660000 ms earlier makes the log cover eleven minutes.
        practice.setStartTime(practice.getStartTime() - 11 * 60 * 1000L);
        MissionUtils.saveLog(practice);
        // Three play logs plus one practice log make four rows in the mission log table.
        waitFor(() -> GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).getMissionLogDao().countOf() == 4);

        // the completed tab reports the logs first: both missions wait for their rewards
        showCompletedTab(center);
        assertEquals(2, top.getChildCount());
        assertEquals(View.VISIBLE, center.findViewById(R.id.receive_all_button).getVisibility());

        // Receiving M1 moves its row from the top list to the bottom list.
        button(top, "M1", R.id.receive_button).performClick();
        waitFor(() -> top.getChildCount() == 1 && bottom.getChildCount() == 1);
        // The server balance for user 100001 after the first reward.
        assertEquals(35, server.credits("100001"));

        click(center, R.id.receive_all_button);
        waitFor(() -> top.getChildCount() == 0 && bottom.getChildCount() == 2);
        // Receiving the rest raises the balance from 35 to 45, so M2 adds 10.
        assertEquals(45, server.credits("100001"));
        // With nothing left to receive, the receive-all button is hidden again.
        assertEquals(View.INVISIBLE, center.findViewById(R.id.receive_all_button).getVisibility());
    }

    @Test
    public void completedTabWithNothingDoneSaysSo() {
        MyMissionCenterActivityV3 center = fromMeTab(openMeTab(), R.id.item_task, MyMissionCenterActivityV3.class);
        // Waits for the accepted-tab load first, so what follows checks only the completed tab.
        waitFor(() -> ((LinearLayout) center.findViewById(R.id.bottom_list)).getChildCount() == 2);

        showCompletedTab(center);

        TextView empty = center.findViewById(R.id.empty_background_image);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(center.getString(R.string.my_mission_no_finished_mission), empty.getText().toString());
        assertEquals(View.INVISIBLE, center.findViewById(R.id.receive_all_button).getVisibility());
    }

    /** Switches to the completed tab and waits for its reload. */
    private static void showCompletedTab(MyMissionCenterActivityV3 center) {
        ((RadioButton) center.findViewById(R.id.status_done)).setChecked(true);
        // The title changes to the done title when the completed tab reloads, so the wait keys on
        // it.
        TextView title = center.findViewById(R.id.title);
        waitFor(() -> center.getString(R.string.my_mission_title_done).equals(title.getText().toString()));
    }

    /** The button of the given mission's row (each row's buttons carry their mission). */
    private static View button(LinearLayout list, String missionId, int buttonId) {
        // Each row's button carries its Mission as the tag; rows whose tag is no Mission are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(buttonId);
            if (b.getTag() instanceof Mission && missionId.equals(((Mission) b.getTag()).getMissionId())) {
                return b;
            }
        }
        // Fails the test when no row carries the mission.
        throw new AssertionError("no row for " + missionId);
    }
}
