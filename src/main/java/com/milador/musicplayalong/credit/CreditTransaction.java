/*
 * Base for one payment attempt. Subclasses supply the order request and the two SDK-named payment
 * steps, while this class holds the shared transaction status, error code and reason, token id and
 * context. Most getters read through the status and return null when none is set. It can also ask
 * the server whether an order is paid, and open an email chooser with an order's details.
 */
package com.milador.musicplayalong.credit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.apiwork.payment.CreditOrderCheckingWork;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;

public abstract class CreditTransaction {
    private String errorReason;
    private int errorCode;
    private CreditTransactionStatus status;
    private String tokenId;
    private Context context;

    protected CreditTransaction(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Runs the order-status API call with the order number and, when a status is set, its product
     * id; otherwise the product id is null. Only a result of exactly "1" counts as true. Any
     * failure, including a result that is not a String, is rethrown wrapped in
     * MusicPlayAlongAPIException.
     */
    public boolean checkOrderStatusOnServer(CreditOrder order) throws MusicPlayAlongAPIException {
        MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context.getApplicationContext(), R.string.api_pay_get_order_status);
        CreditOrderCheckingWork work = new CreditOrderCheckingWork();
        work.setOrderNo(order.orderNo());
        work.setProductId(status == null ? null : status.getProductId());
        executor.setExecutionHandler(work);

        try {

            String result = (String) executor.execute();
            return "1".equals(result);

        } catch (Exception e) {
            throw new MusicPlayAlongAPIException(e);
        }
    }

    public abstract CreditOrder requestAnOrder() throws MusicPlayAlongAPIException;

    public abstract PaymentResult startTransactionWith3rdSDK(Activity activity, CreditOrder order);

    public abstract PaymentResult validateOrderBy3rdSDK(Activity activity, CreditOrder order, PaymentResult paymentResult);

    /**
     * Holds only while a status is set and in the purchased state. A null status gives false.
     */
    public boolean isTransactionSuccess() {
        // state 4: purchased
        return status != null && status.getState() == 4;
    }

    /**
     * An error code of 0 means no error; any other value, negative included, counts as an error.
     */
    public boolean hasError() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorReson() {
        return errorReason;
    }

    public void setErrorReson(String errorReason) {
        this.errorReason = errorReason;
    }

    public CreditTransactionStatus getStatus() {
        return status;
    }

    public void setStatus(CreditTransactionStatus status) {
        this.status = status;
    }

    public CreditOrder getOrder() {
        return status != null ? status.getOrder() : null;
    }

    public PaymentResult getPaymentResult() {
        return status != null ? status.getPaymentResult() : null;
    }

    public String getIapType() {
        return status != null ? status.getIapType() : null;
    }

    public String getProductId() {
        return status != null ? status.getProductId() : null;
    }

    public String getTargetId() {
        return status != null ? status.getTargetId() : null;
    }

    public String getVipSubscriptionNo() {
        return status != null ? status.getVipSubscriptionNo() : null;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * The user email is empty when there is no user. Body lines are joined with CRLF. Without an
     * email app a short toast is shown instead of throwing.
     */
    public void startToSendEmail(Activity activity, String orderNo, String tradeTime, String productName, String productPrice) {
        GartetorUser user = AppModelHelper.appModelHelper(activity.getApplicationContext()).getUser();
        String userEmail = user != null ? user.getEmailAddress() : "";

        String verStr = AppUtils.getAppVersion(activity.getApplicationContext());

        // The order number is appended directly to the failure text, with no separator.
        String msgTitle = activity.getString(R.string.global_msg_credit_purchase_transaction_fail) + orderNo;
        String userEmailMsg = activity.getString(R.string.crd_creditcard_order_user_email, userEmail);
        String orderNumber = activity.getString(R.string.crd_creditcard_order_number, orderNo);
        String tradeTimeMsg = activity.getString(R.string.crd_creditcard_order_trande_date, tradeTime);
        String gartetorVerMsg = activity.getString(R.string.crd_creditcard_order_app_ver, verStr);
        String prodNameMsg = activity.getString(R.string.crd_creditcard_order_product_name, productName);
        String prodPriceMsg = activity.getString(R.string.crd_creditcard_order_product_price, productPrice);

        String msgText = userEmailMsg + "\r\n"
                + orderNumber + "\r\n"
                + tradeTimeMsg + "\r\n"
                + gartetorVerMsg + "\r\n"
                + prodNameMsg + "\r\n"
                + prodPriceMsg;

        // The chooser throws ActivityNotFoundException when no app can handle the intent.
        Intent email = GartetorUtils.openEmail(activity.getApplicationContext(), msgTitle, msgText);
        try {
            activity.startActivity(Intent.createChooser(email, activity.getString(R.string.global_send_email)));
        } catch (ActivityNotFoundException ex) {
            AlertDialogUtils.showTextToast(activity, activity.getString(R.string.global_no_email_client_installed), Toast.LENGTH_SHORT);
        }
    }

}
