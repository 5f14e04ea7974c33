/*
 * Runs a one-shot camera scan and turns the decoded text into navigation. Text that the parse
 * helper classifies as a link becomes a VIEW intent limited to this app's own package, and any
 * other text goes to the web activity as a scan result. The scanner view follows the activity
 * through onResume and onPause. The activity finishes after handling the first result, whether or
 * not a screen was started.
 */
package com.milador.musicplayalong.redeem;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.QRCodeParseUtils;
import com.milador.musicplayalong.web.SimpleWebActivityV4;

import java.util.List;

/**
 * The redeem scanner (ActivityStartupHelper.startRedeemActivity). A scanned app link opens the
 * screen it names; any other text is a redeem code for the redeem web page.
 */
public class QRCodeScanActivity extends GartetorActivity {

    private DecoratedBarcodeView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.start_redeem), true, null);
        setContentView(R.layout.qr_code_scan_layout);

        scannerView = (DecoratedBarcodeView) findViewById(R.id.qr_scanner);
        scannerView.initializeFromIntent(getIntent());
        scannerView.setStatusText(getString(R.string.qr_scan_prompt));
        // decodeSingle delivers at most one result, so onScanResult runs once per scan and the
        // activity never has to stop decoding itself.
        scannerView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                onScanResult(result.getText());
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    void onScanResult(String text) {
        if (text == null) {
            return;
        }
        Intent intent;
        if (QRCodeParseUtils.getStrType(text) == QRCodeParseUtils.TYPE_LINK) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(QRCodeParseUtils.parseStr(text)));
            // Limiting the intent to this package keeps a scanned link from opening another app's
            // screen; if nothing here matches, startActivity throws and the catch below absorbs
            // it.
            intent.setPackage(getPackageName());
        } else {
            intent = new Intent(this, SimpleWebActivityV4.class);
            intent.putExtra(SimpleWebActivityV4.DECODE_OR_SCAN_RESULT, text);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A link to a screen this version doesn't have.
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume reach the activity.
        return scannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
