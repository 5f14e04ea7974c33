/*
 * Runs a credit purchase through the WeChat Pay SDK in two steps. requestAnOrder asks the backend
 * for a prepaid order, and startTransactionWith3rdSDK hands that order to the WeChat client. The
 * dealer id travels in the inherited status's extra id and is attached to the backend request when
 * present.
 */
package com.milador.musicplayalong.credit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.apiwork.payment.WxPaymentWork;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.common.appmodel.entity.WxPayCreditOrder;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxPayTransaction extends CreditTransaction {

	/**
	 * Null when no status is attached, so the request simply goes out without a dealer id.
	 */
	private String getDealerId() {
		return getStatus() != null ? getStatus().getExtraId() : null;
	}

	public WxPayTransaction(Context context) {
		super(context);
	}

	/**
	 * A product id takes precedence over a VIP subscription number, and each selects a different
	 * API resource. If both are empty, no executor is built and the method returns null without
	 * contacting the server. Any failure, including the cast to WxPayCreditOrder, is rethrown
	 * wrapped in MusicPlayAlongAPIException.
	 */
	@Override
	public CreditOrder requestAnOrder() throws MusicPlayAlongAPIException {

		WxPaymentWork work = new WxPaymentWork();
		MiladorAPIExecutor executor = null;
		if (!TextUtils.isEmpty(getProductId())) {

			work.setProductId(getProductId());
			String dealerId = getDealerId();
			if (!TextUtils.isEmpty(dealerId))
				work.setDealerId(dealerId);

			executor = ExecutorUtils.apiExecutor(getContext().getApplicationContext(), R.string.api_wxpay_buy_product);

		} else if (!TextUtils.isEmpty(getVipSubscriptionNo())) {

			work.setUserVIPId(getVipSubscriptionNo());
			String dealerId = getDealerId();
			if (!TextUtils.isEmpty(dealerId))
				work.setDealerId(dealerId);

			executor = ExecutorUtils.apiExecutor(getContext().getApplicationContext(), R.string.api_wxpay_buy_user_vip);
		}

		WxPayCreditOrder order = null;

		if (executor != null) {

			executor.setExecutionHandler(work);

			try {
				order = (WxPayCreditOrder) executor.execute();
			} catch (Exception e) {
				throw new MusicPlayAlongAPIException(e);
			}
		}

		return order;
	}

	/**
	 * Does nothing unless there is an activity and the order is a WxPayCreditOrder. It fills a
	 * PayReq from the server-signed order fields plus the app id resource and sends it through
	 * IWXAPI. It returns null in every case, so no payment result comes from this call.
	 */
	@Override
	public PaymentResult startTransactionWith3rdSDK(Activity activity, CreditOrder order) {

		if (activity != null && order instanceof WxPayCreditOrder) {

			WxPayCreditOrder wxOrder = (WxPayCreditOrder) order;

			PayReq request = new PayReq();
			request.appId = activity.getString(R.string.wx_app_id);
			request.partnerId = wxOrder.getPartnerId();
			request.prepayId = wxOrder.getPrePayId();
			request.nonceStr = wxOrder.getNoncestr();
			request.packageValue = wxOrder.getPackageValue();
			request.timeStamp = wxOrder.getTimestamp();
			request.sign = wxOrder.getSign();

			IWXAPI api = WXAPIFactory.createWXAPI(
					activity.getApplicationContext(), request.appId);

			api.sendReq(request);
		}

		return null;
	}

	@Override
	public PaymentResult validateOrderBy3rdSDK(Activity activity, CreditOrder order, PaymentResult paymentResult) {
		return null;
	}
}
