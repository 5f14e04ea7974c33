/*
 * Static launchers that build explicit Intents for the credit purchase, home, login, payment
 * chooser and QR scanning screens. Each one resolves its target class against the application
 * context. The Intent flags decide whether the target joins the current task, starts a new one or
 * clears it. Only some methods check their argument for null.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.milador.musicplayalong.credit.CreditPurchaseActivity;
import com.milador.musicplayalong.credit.PaymentsChooserActivityV3;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.redeem.QRCodeScanActivity;
import com.milador.musicplayalong.sign.LoginActivity;
import com.google.zxing.integration.android.IntentIntegrator;

public class ActivityStartupHelper {

    private ActivityStartupHelper() {
    }

    public static final void startCreditMenuActivity(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context.getApplicationContext(), CreditPurchaseActivity.class);
        context.startActivity(intent);
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the existing task before the home screen starts, so it
     * becomes the root and Back does not return to earlier screens.
     */
    public static final void startMainActivity2(Activity context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context.getApplicationContext(), GartetorHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Only NEW_TASK is set, so earlier activities stay in their task; the flag also allows calling
     * this from a non-activity Context.
     */
    public static final void startMainActivityInNewTask2(Context context) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), GartetorHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Finishing the caller after starting login removes it from the back stack.
     */
    public static final void startSingMenu(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity.getApplicationContext(), LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static final void startSingMenuInNewTask(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity.getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static final void startPaymentChooserInNewTask(Context context,int id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context.getApplicationContext(), PaymentsChooserActivityV3.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY keeps the chooser out of the back stack once the user leaves it. The
        // transaction id travels as the int extra "extra_trans_id".
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("extra_trans_id", id);
        context.startActivity(intent);
    }

    /**
     * Uses the ZXing IntentIntegrator with QRCodeScanActivity as the capture screen, limited to QR
     * codes. "open_from" is added only when from is non-empty, and the scan result comes back
     * through the activity's onActivityResult.
     */
    public static final void startRedeemActivity(Activity activity,String from) {
    	final IntentIntegrator integrator = new IntentIntegrator(activity);
    	integrator.setCaptureActivity(QRCodeScanActivity.class);
    	if(!TextUtils.isEmpty(from)){
    		integrator.addExtra("open_from", from);
    	}
    	integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
    	integrator.initiateScan();
	}
    
}
