/*
 * Stores one credit purchase as an ORMLite row in the credit_trans_status table, holding its
 * state, payment provider type, product and order identifiers, and the order and payment result as
 * JSON text. Only fields marked with @DatabaseField reach the database. getOrder and
 * getPaymentResult rebuild the order and payment result objects from the JSON columns on first
 * access, and they pick the Gson target class from the type column. The stored type must therefore
 * match the provider that produced the JSON, and the JSON strings must be set separately for those
 * objects to be saved.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = CreditTransactionStatus.TABLE_NAME)
public class CreditTransactionStatus {

    /**
     * Values for the state column; nothing in this class moves between them, so callers choose the
     * state through setState.
     */
    public static final int STATE_BEGAN = 0;
    public static final int STATE_ORDER_CREATED = 1;
    public static final int STATE_VALIDATING = 2;
    public static final int STATE_VALIDATED = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_FAILURE = 5;

    /**
     * Values for the type column; getOrder and getPaymentResult parse stored JSON only for
     * TYPE_ALI_PAY and TYPE_ALL_PAY, and return null for any other value unless an object was set
     * directly.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ALI_PAY = 1;
    public static final int TYPE_ALL_PAY = 2;

    public static final int TYPE_WX_PAY = 3;

    /**
     * Column names shared by the annotations below and by any query that filters on these columns,
     * so renaming one changes the table schema.
     */
    public static final String FIELD_TRANSACTION_ID = "trans_id";
    public static final String FIELD_ORDER_NO = "order_id";
    public static final String FIELD_MODIFY_DATETIME = "modify_datetime";
    public static final String FIELD_PRODUCT_ID = "prod_id";
    public static final String FIELD_EXTRA_ID = "extra_id";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TARGET_ID = "target_id";
    public static final String FIELD_ORDER_JSON = "order_json";
    public static final String FIELD_PAYMENT_JSON = "payment_json";
    public static final String FIELD_VIP_SUBSCRIPTION_NO = "vip_subscription_no";
    public static final String FIELD_IAP_TYPE = "iap_type";
    public static final String TABLE_NAME = "credit_trans_status";

    @DatabaseField(columnName = FIELD_MODIFY_DATETIME)
    private Date modifyDateTime;

    /**
     * ORMLite assigns this id on insert, and allowGeneratedIdInsert lets a caller insert a row
     * with its own nonzero id instead.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = FIELD_TRANSACTION_ID)
    private int transactionId;

    @DatabaseField(columnName = FIELD_IAP_TYPE)
    private String iapType;

    @DatabaseField(columnName = FIELD_EXTRA_ID)
    private String extraId;

    @DatabaseField(columnName = FIELD_ORDER_NO)
    private String orderNumber;

    @DatabaseField(columnName = FIELD_PRODUCT_ID)
    private String productId;

    @DatabaseField(columnName = FIELD_STATE)
    private int state;

    @DatabaseField(columnName = FIELD_TYPE)
    private int type;

    @DatabaseField(columnName = FIELD_TARGET_ID)
    private String targetId;

    @DatabaseField(columnName = FIELD_ORDER_JSON)
    private String orderJsonString;

    @DatabaseField(columnName = FIELD_PAYMENT_JSON)
    private String paymentResultString;

    @DatabaseField(columnName = FIELD_VIP_SUBSCRIPTION_NO)
    private String vipSubscriptionNo;

    /**
     * Not annotated, so never stored; it is filled lazily from orderJsonString or directly through
     * setOrder.
     */
    private CreditOrder order;
    private PaymentResult paymentResult;

    public Date getModifyDateTime() {
        return modifyDateTime;
    }

    public void setModifyDateTime(Date modifyDateTime) {
        this.modifyDateTime = modifyDateTime;
    }

    public String getIapType() {
        return iapType;
    }

    public void setIapType(String iapType) {
        this.iapType = iapType;
    }

    public String getExtraId() {
        return extraId;
    }

    public void setExtraId(String extraId) {
        this.extraId = extraId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getVipSubscriptionNo() {
        return vipSubscriptionNo;
    }

    public void setVipSubscriptionNo(String vipSubscriptionNo) {
        this.vipSubscriptionNo = vipSubscriptionNo;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * Parses orderJsonString once and caches the result, so changing the JSON string or the type
     * afterwards does not refresh a non-null cached order. For example, with type TYPE_ALI_PAY and
     * a stored JSON string, the first call builds an AliPayCreditOrder and later calls return that
     * same object.
     */
    public CreditOrder getOrder() {
        Gson gson = null;
        if (order == null && orderJsonString != null) {
            gson = new Gson();
            if (getType() == TYPE_ALI_PAY) {
                order = gson.fromJson(orderJsonString, AliPayCreditOrder.class);
            } else if (getType() == TYPE_ALL_PAY) {
                order = gson.fromJson(orderJsonString, AllPayBuyCredit.class);
            }
        }
        return order;
    }

    /**
     * Sets only the in-memory object; to persist it, also store its JSON, for example from
     * toJsonString, through setOrderJsonString.
     */
    public void setOrder(CreditOrder order) {
        this.order = order;
    }

    /**
     * Uses the same lazy parse and cache as getOrder: TYPE_ALI_PAY yields an AliPaymentResult,
     * TYPE_ALL_PAY yields an AllpayPayment, and any other type leaves the result null.
     */
    public PaymentResult getPaymentResult() {
        Gson gson = null;
        if (paymentResult == null && paymentResultString != null) {
            gson = new Gson();
            if (getType() == TYPE_ALI_PAY) {
                paymentResult = gson.fromJson(paymentResultString, AliPaymentResult.class);
            } else if (getType() == TYPE_ALL_PAY) {
                paymentResult = gson.fromJson(paymentResultString, AllpayPayment.class);
            }
        }
        return paymentResult;
    }

    /**
     * Like setOrder, this leaves paymentResultString untouched, and that string is the only form
     * written to the database.
     */
    public void setPaymentResult(PaymentResult paymentResult) {
        this.paymentResult = paymentResult;
    }

    public String getOrderJsonString() {
        return orderJsonString;
    }

    public void setOrderJsonString(String orderJsonString) {
        this.orderJsonString = orderJsonString;
    }

    public String getPaymentResultString() {
        return paymentResultString;
    }

    public void setPaymentResultString(String paymentResultString) {
        this.paymentResultString = paymentResultString;
    }
}
