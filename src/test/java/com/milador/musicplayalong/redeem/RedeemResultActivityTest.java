/*
 * Exercises the redeem flow against the test server: a gift code is checked, then redeemed, and
 * the returned reward's type, content, message and cover are passed as intent extras to the result
 * activity that Robolectric builds. The song test follows the my-products button to a local
 * broadcast that asks home to switch tabs, then confirms in the server state that the code is
 * spent. The course test types a teacher id and reads it back from the member record. Each
 * result() call registers a receiver that records the tab tags the screen broadcasts into homeTabs
 * before the activity is built.
 */
package com.milador.musicplayalong.redeem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: a redeem code is checked and redeemed on the server, and the result screen shows the
 * reward, leads to it, and binds a teacher for a course reward.
 */
public class RedeemResultActivityTest extends LibraryTestBase {

    /**
     * Holds the tags carried by each home-page broadcast, in arrival order. JUnit creates a new
     * instance for each test method, so the list starts empty in every test, and the song test
     * reads index 0 only once the list is non-empty.
     */
    private final List<String> homeTabs = new ArrayList<>();

    /**
     * Turns an Rx request into its single reply. The subscriber stores either the emitted
     * PackedData or a PackedData built from "error" and the throwable, and the caller then waits
     * until the reference is set.
     */
    private static <T> PackedData<T> await(Observable<PackedData<T>> request) {
        AtomicReference<PackedData<T>> reply = new AtomicReference<>();
        request.subscribe(new Subscriber<PackedData<T>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // An error is stored as a reply too, so await returns a PackedData rather than
                // throwing, and callers can test it with isSuccessful().
                reply.set(new PackedData<T>("error", e));
            }

            @Override
            public void onNext(PackedData<T> data) {
                reply.set(data);
            }
        });
        // The reference is atomic, so a reply set on a delivery thread is visible to the test
        // thread that reads it here.
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    /**
     * The receiver is registered before the activity exists, so no broadcast sent during or after
     * setup is missed. Every call adds another receiver on the same action.
     */
    private RedeemResultActivity result(String type, String content, String msg, String cover) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                homeTabs.add(intent.getStringExtra("extra_parent_tag"));
            }
        }, new IntentFilter("com.milador.musicplayalong.action.GOTO_HOME_PAGE"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RedeemResultActivity.class)
                .putExtra("type", type).putExtra("content", content).putExtra("msg", msg).putExtra("cover", cover);
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be queried and clicked straight away.
        return Robolectric.buildActivity(RedeemResultActivity.class, intent).setup().get();
    }

    @Test
    public void aRedeemedSongIsShownAndTheCodeWorksOnce() {
        signIn();
        AppModelManager model = AppModelManager.shared();
        // The code is checked first, and the String the check returns is what redeemGiftCard
        // takes, not the raw code.
        PackedData<String> checked = await(model.checkRedeemGiftCard("SONG103"));
        assertTrue(checked.isSuccessful());
        PackedData<Reward> redeemed = await(model.redeemGiftCard(checked.getData()));
        assertTrue(redeemed.isSuccessful());
        Reward reward = redeemed.getData();
        assertEquals("103", reward.getContent());

        // The screen gets the reward's own fields, so the description shown comes from the
        // server's display message.
        RedeemResultActivity screen = result(reward.getType(), reward.getContent(), reward.getDisplayMessage(), reward.getCover());
        assertEquals("You got Minute Waltz.", ((TextView) screen.findViewById(R.id.description)).getText().toString());
        View myProducts = screen.findViewById(R.id.my_product_button);
        assertTrue(myProducts.isShown());
        assertFalse(screen.findViewById(R.id.mine_button).isShown());
        myProducts.performClick();
        waitFor(() -> !homeTabs.isEmpty());
        // The my-products button must request the third entry of home_tab_tags, which is index 2.
        assertEquals(screen.getResources().getStringArray(R.array.home_tab_tags)[2], homeTabs.get(0));

        // the song waits for Amy; the code is used up, and an unknown one is refused
        synchronized (server.state()) {
            assertTrue(server.state().receiving(AMY).has("103"));
        }
        // Checking the same code again must fail now that it has been redeemed, and a code the
        // server never issued must fail too.
        assertFalse(await(model.checkRedeemGiftCard("SONG103")).isSuccessful());
        assertFalse(await(model.checkRedeemGiftCard("NOSUCHCODE")).isSuccessful());
    }

    @Test
    public void aCourseRewardBindsTheTeacher() {
        signIn();
        // With type "7" the screen shows the teacher-id input and hides my-products, which is the
        // layout this test uses for a course reward.
        RedeemResultActivity screen = result("7", "1", "Piano for beginners", "");
        assertTrue(screen.findViewById(R.id.input_teacher_id_container).isShown());
        assertFalse(screen.findViewById(R.id.my_product_button).isShown());
        ((EditText) screen.findViewById(R.id.input_edit_input)).setText("501");
        screen.findViewById(R.id.bt_bind_confirm).performClick();
        // Binding finishes asynchronously, so success is detected when the latest toast matches
        // the bind-success string.
        waitFor(() -> screen.getString(R.string.mine_input_teacher_id_toast_bind_teacher_success).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state()) {
            // The bound teacher sits on the member's record under RoleInfo.MyTeacherId, so the 501
            // typed above must appear there as an int.
            assertEquals(501, server.state().members.get(AMY).getAsJsonObject("RoleInfo").get("MyTeacherId").getAsInt());
        }
    }
}
