/*
 * Activity with seven buttons, each of which POSTs to a fixed order endpoint on a background task,
 * reads the JSON "data" object and copies its fields into a PayReq. After five seconds it sends
 * that request through an IWXAPI. Control runs from onClick to a doCase method, then through
 * GetOrderTask.doInBackground and onPostExecute to doRequest and a delayed Runnable. The task
 * field holds the latest task so onPause can cancel it. Along the way onPostExecute logs the
 * server's sign and MD5 digests of the request parameters.
 */
package com.milador.musicplayalong.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class WXTester extends Activity implements View.OnClickListener {

    /**
     * Set in doRequest() just before the delayed Runnable reads it, so it stays null until the
     * first payment attempt.
     */
    private IWXAPI api = null;
    /**
     * Only the latest task is kept; a new case overwrites it, so onPause cancels just that one.
     */
    private GetOrderTask task = null;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LinearLayout layout = new LinearLayout(this.getApplicationContext());
        // One LayoutParams is shared by all seven buttons, giving each a top margin of 20 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 20;
        layout.setOrientation(LinearLayout.VERTICAL);
        this.setContentView(layout);

        Button button = new Button(this);
        button.setText("Case 1");
        // The Integer tag is what onClick switches on; each button's tag equals its case number.
        button.setTag(1);
        button.setOnClickListener(this);
        layout.addView(button, layoutParams);

        button = new Button(this);
        button.setText("Case 2");
        button.setTag(2);
        button.setOnClickListener(this);
        layout.addView(button, layoutParams);
        button = new Button(this);
        button.setText("Case 3");
        button.setTag(3);
        button.setOnClickListener(this);
        layout.addView(button, layoutParams);
        button = new Button(this);
        button.setText("Case 4");
        button.setTag(4);
        button.setOnClickListener(this);
        layout.addView(button, layoutParams);

        button = new Button(this);
        button.setText("Case 5");
        button.setTag(5);
        button.setOnClickListener(this);
        layout.addView(button, layoutParams);

        button = new Button(this);
        button.setText("Case 6");
        button.setTag(6);
        button.setOnClickListener(this);
        layout.addView(button, layoutParams);

        button = new Button(this);
        button.setText("Case 7");
        button.setTag(7);
        button.setOnClickListener(this);
        layout.addView(button, layoutParams);
    }

    @Override
    protected void onPause() {
        // A pending or running task is cancelled with interruption, which runs onCancelled() to
        // close the dialog instead of onPostExecute(). A finished task is left in place.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
            task = null;
        }

        super.onPause();

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The tag cast relies on every view routed here carrying an Integer tag, as the buttons
        // built in onCreate do.
        VdsAgent.onClick(this, v);
        switch ((Integer) v.getTag()) {
            case 1:
                doCase1();
                break;
            case 2:
                doCase2();
                break;
            case 3:
                doCase3();
                break;
            case 4:
                doCase4();
                break;
            case 5:
                doCase5();
                break;
            case 6:
                doCase6();
                break;
            case 7:
                doCase7();
                break;
            default:
                break;
        }
    }

    private void doRequest(final PayReq request) {
        // A null request only shows a toast and sends nothing.
        if (request == null) {

            Toast toast = Toast.makeText(this, "沒有資料無法進行支付.", Toast.LENGTH_LONG);
            VdsAgent.showToast(toast);
            return;
        }

        api = WXAPIFactory.createWXAPI(getApplicationContext(), getString(R.string.wx_app_id));
        // The send runs on the handler 5000 ms later, matching the delay announced in
        // onPostExecute's toast.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The comparison only goes to the log; sendReq runs whatever it reports.
                Log.d("WX", "wx_pay, support pay api?  " + (api.getWXAppSupportAPI() > 0x22000001));
                api.sendReq(request);
                Log.d("WX", "wx_pay, sent request ... ");

            }
        }, 5000L);
    }


    /**
     * Each case starts a fresh GetOrderTask with its own endpoint, and the result reaches
     * onPostExecute on the main thread.
     */
    private void doCase1() {
        task = new GetOrderTask();
        task.execute("http://testapi.example/api/WxPay/TestCase1");
    }

    private void doCase2() {
        task = new GetOrderTask();
        task.execute("http://testapi.example/api/WxPay/TestCase2");
    }

    private void doCase3() {
        task = new GetOrderTask();
        task.execute("http://testapi.example/api/WxPay/TestCase3");
    }

    private void doCase4() {
        task = new GetOrderTask();
        task.execute("http://testapi.example/api/WxPay/TestCase4");
    }

    private void doCase5() {
        task = new GetOrderTask();
        task.execute("http://testapi.example/api/WxPay/TestCase5");
    }

    private void doCase6() {
        task = new GetOrderTask();
        task.execute("http://testapi.example/api/WxPay/TestCase6");
    }

    private void doCase7() {
        task = new GetOrderTask();
        task.execute("http://testapi.example/api/WxPay/TestCase8");
    }

    /**
     * Runs the POST off the main thread and yields the "data" object, or null on any URL, IO or
     * JSON error. The dialog opened in onPreExecute is closed by either onPostExecute or
     * onCancelled.
     */
    private class GetOrderTask extends AsyncTask<String, Integer, JSONObject> {
        private ProgressDialog dialog = null;

        GetOrderTask() {

        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so it stays until the task finishes
            // or is cancelled.
            dialog = ProgressDialog.show(WXTester.this, null, "下訂中...", true, false);
        }

        @Override
        protected void onCancelled() {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                dialog = null;
            }
        }


        @Override
        protected void onPostExecute(JSONObject orderData) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }

                dialog = null;
            }

            // Null here means doInBackground hit an error or the response had no data object.
            if (orderData != null) {
                PayReq request = new PayReq();
                request.appId = getString(R.string.wx_app_id);
                // If a key is missing, getString throws and the remaining fields stay unset. The
                // request is still built and sent with the fields read before the failure.
                try {
                    request.partnerId = orderData.getString("partnerid");
                    request.prepayId = orderData.getString("prepayid");
                    request.nonceStr = orderData.getString("noncestr");
                    request.packageValue = orderData.getString("package");
                    request.timeStamp = orderData.getString("timestamp");
                    request.sign = orderData.getString("sign");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Toast toast = Toast.makeText(WXTester.this, "下訂成功, 5秒後開始支付.", Toast.LENGTH_LONG);
                VdsAgent.showToast(toast);
                // The server's sign is logged, then both helpers log recomputed signatures.
                // Neither changes the request, so the server's sign is what gets sent.
                Log.i("SIGN", "wx_pay, org sign :" + request.sign);
                replaceSign(request);
                replaceSandboxSign(request);

                doRequest(request);


            } else {
                Toast toast = Toast.makeText(WXTester.this, "下訂失敗, 請重試.", Toast.LENGTH_LONG);
                VdsAgent.showToast(toast);
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            try {
                // params[0] is the endpoint given to execute(); any further arguments are ignored.
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // No body is written; the request carries only headers, with the version and
                // country values taken from AppUtils.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("AppType", "android");
                conn.setRequestProperty("AppVersion", AppUtils.getAppVerNumberField(WXTester.this.getApplicationContext()));
                conn.setRequestProperty("Accept-Language", AppUtils.getCountryCode());
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // getInputStream throws an IOException on an HTTP error status, which leads to the
                // null return below.
                BufferedInputStream inbuffer = new BufferedInputStream(conn.getInputStream());

                byte[] buffer = new byte[1024];
                int readBytes = 0;

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // read returns -1 at end of stream, and the > 0 test also stops on 0, copying the
                // body in chunks of up to 1024 bytes.
                while ((readBytes = inbuffer.read(buffer)) > 0) {
                    stream.write(buffer, 0, readBytes);
                }

                stream.flush();
                conn.disconnect();

                // The whole body is decoded as UTF-8 and must be a JSON object holding a nested
                // data object.
                String buf = new String(stream.toString("UTF-8"));
                stream.close();

                JSONObject jsonObject = new JSONObject(buf);

                return jsonObject.getJSONObject("data");

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }


        /**
         * Joins six fields as key=value pairs in a fixed key order, with no URL encoding; a null
         * field appears as the text null.
         */
        private String getParams(PayReq request) {
            StringBuilder sb = new StringBuilder();

            sb.append("appid=").append(request.appId);
            sb.append("&noncestr=").append(request.nonceStr);
            sb.append("&package=").append(request.packageValue);
            sb.append("&partnerid=").append(request.partnerId);
            sb.append("&prepayid=").append(request.prepayId);
            sb.append("&timestamp=").append(request.timeStamp);

            return sb.toString();
        }

        /**
         * Casts each char to a byte and keeps only its low 8 bits, so the digest equals MD5_2's
         * for ASCII text but may differ for other characters. Returns an empty string if MD5 is
         * unavailable.
         */
        private String MD5(String str) {
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

            byte[] bs = null;
            char[] chars = str.toCharArray();
            byte[] data = new byte[chars.length];
            for (int i = 0; i < chars.length; ++i)
                data[i] = (byte) chars[i];

            bs = md5.digest(data);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bs.length; i++) {
                // Masking gives 0..255, and values under 16 get a leading zero so every byte is
                // two hex digits. For example, 0x0A becomes 0a, and the 16-byte digest always
                // yields 32 characters.
                int v = bs[i] & 0xFF;
                if (v < 16)
                    sb.append("0");

                sb.append(Integer.toHexString(v));
            }

            return sb.toString();
        }

        private String MD5_2(byte[] data) {
            final char hexDigits[] = {'0', '1', '2', '3', '4',
                    '5', '6', '7', '8', '9', 'a', 'b',
                    'c', 'd', 'e', 'f'};

            try {
                MessageDigest mdTemp = MessageDigest.getInstance("MD5");
                mdTemp.update(data);
                byte[] md = mdTemp.digest();
                int j = md.length;
                char str[] = new char[j * 2];
                int k = 0;
                for (int i = 0; i < j; i++) {
                    byte byte0 = md[i];
                    // The byte is promoted to int before >>>, and & 0xf keeps only the high
                    // nibble. For byte 0xA7 (-89) the indexes are 10 and then 7, giving a7.
                    str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                    str[k++] = hexDigits[byte0 & 0xf];
                }
                return new String(str);
            } catch (Exception e) {
                // Any failure yields null, where MD5() would return an empty string.
                return null;
            }
        }

        private PayReq replaceSandboxSign(PayReq request) {
            // Appends a key constant after the six parameters and logs the uppercase digest from
            // both helpers; the request is returned untouched.
            String params = getParams(request) + "&key=YOUR_SANDBOX_KEY";

            Log.i("SIGN", "wx_pay, sandbox_sign :" + MD5(params).toUpperCase());
            Log.i("SIGN", "wx_pay, sandbox_sign 2 :" + MD5_2(params.getBytes()).toUpperCase());

            return request;
        }

        private PayReq replaceSign(PayReq request) {
            // Same steps as replaceSandboxSign but with the other key constant; the request is
            // returned untouched.
            String params = getParams(request) + "&key=YOUR_API_KEY";

            Log.i("SIGN", "wx_pay, sign :" + MD5(params).toUpperCase());
            Log.i("SIGN", "wx_pay, sign 2 :" + MD5_2(params.getBytes()).toUpperCase());

            return request;
        }
    }
}
