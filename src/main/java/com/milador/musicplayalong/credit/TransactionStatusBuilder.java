/*
 * Collects the fields of a credit transaction status through chained setters, then copies them
 * into a new CreditTransactionStatus in build(). Instances come only from obtain(), since the
 * constructor is private. Every setter returns the same builder, so a whole status is filled in
 * one chain and closed with build(). build() clears the reference fields after copying, so a held
 * builder does not keep the order or payment objects alive.
 */
package com.milador.musicplayalong.credit;

import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;

import java.util.Date;

public class TransactionStatusBuilder {

	private int transactionId;
	private int state;
	private int type;

	private String iapType;
	private String prodId;
	private String vipSubscriptionNo;
	/**
	 * Not stored under its own name: build() writes it to the status as its extra id, which
	 * WxPayTransaction reads back as the dealer id.
	 */
	private String dealerId;
	private String orderNumber;
	private Date modifyDateTime;
	private String orderJson;
	private String paymentResultJson;
	private CreditOrder order;
	private PaymentResult paymentResult;
	private String targetId;

	/**
	 * Private so callers must go through obtain(), which always returns a fresh, empty builder.
	 */
	private TransactionStatusBuilder() {
	}

	public static final TransactionStatusBuilder obtain() {
		return new TransactionStatusBuilder();
	}

	public TransactionStatusBuilder setIapType(String iapType) {
		this.iapType = iapType;
		return this;
	}

	public TransactionStatusBuilder setModifyDateTime(Date modifyDateTime) {
		this.modifyDateTime = modifyDateTime;
		return this;
	}

	public TransactionStatusBuilder setOrder(CreditOrder order) {
		this.order = order;
		return this;
	}

	public TransactionStatusBuilder setOrderJson(String orderJson) {
		this.orderJson = orderJson;
		return this;
	}

	public TransactionStatusBuilder setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
		return this;
	}

	public TransactionStatusBuilder setPaymentResult(PaymentResult paymentResult) {
		this.paymentResult = paymentResult;
		return this;
	}

	public TransactionStatusBuilder setPaymentResultJson(String paymentResultJson) {
		this.paymentResultJson = paymentResultJson;
		return this;
	}

	public TransactionStatusBuilder setProdId(String prodId) {
		this.prodId = prodId;
		return this;
	}

	public TransactionStatusBuilder setVipSubscriptionNo(String vipSubscriptionNo) {
		this.vipSubscriptionNo = vipSubscriptionNo;
		return this;
	}

	public TransactionStatusBuilder setState(int state) {
		this.state = state;
		return this;
	}

	public TransactionStatusBuilder setTransactionId(int transactionId) {
		this.transactionId = transactionId;
		return this;
	}

	public TransactionStatusBuilder setTargetId(String targetId) {
		this.targetId = targetId;
		return this;
	}

	public TransactionStatusBuilder setType(int type) {
		this.type = type;
		return this;
	}

	public TransactionStatusBuilder setDealerId(String dealerId) {
		this.dealerId = dealerId;
		return this;
	}

	/**
	 * Maps builder fields onto entity setters whose names differ in places: prodId goes to
	 * productId, dealerId to extraId, orderJson to orderJsonString and paymentResultJson to
	 * paymentResultString. Unset reference fields arrive as null and unset ints as 0.
	 */
	public CreditTransactionStatus build() {

		int transactionId = this.transactionId;
		int state = this.state;
		int type = this.type;

		String iapType = this.iapType;
		String prodId = this.prodId;
		String vipSubscriptionNo = this.vipSubscriptionNo;
		String dealerId = this.dealerId;
		String orderNumber = this.orderNumber;
		Date modifyDateTime = this.modifyDateTime;
		String orderJson = this.orderJson;
		String paymentResultJson = this.paymentResultJson;
		CreditOrder order = this.order;
		PaymentResult paymentResult = this.paymentResult;
		String targetId = this.targetId;

		CreditTransactionStatus e = new CreditTransactionStatus();
		e.setTransactionId(transactionId);
		e.setState(state);
		e.setType(type);
		e.setIapType(iapType);
		e.setProductId(prodId);
		e.setVipSubscriptionNo(vipSubscriptionNo);
		e.setExtraId(dealerId);
		e.setOrderNumber(orderNumber);
		e.setModifyDateTime(modifyDateTime);
		e.setOrderJsonString(orderJson);
		e.setPaymentResultString(paymentResultJson);
		e.setOrder(order);
		e.setPaymentResult(paymentResult);
		e.setTargetId(targetId);

		// Runs only after every value has been copied into the status. Clearing first would leave
		// the entity with nulls.
		recycle();

		return e;
	}

	/**
	 * Resets only the reference fields. transactionId, state and type keep their values, so a
	 * second build() on the same instance reuses them unless they are set again.
	 */
	private void recycle() {

		iapType = null;
		prodId = null;
		orderNumber = null;
		modifyDateTime = null;
		orderJson = null;
		paymentResultJson = null;
		order = null;
		paymentResult = null;
		targetId = null;
		vipSubscriptionNo = null;
		dealerId = null;
	}
}
