/*
 * Collects page-level variables for Growingio: a page group plus the strings ps1 to ps10. Callers
 * fill them either with chained setters or with bindDataForProductDetail, then call one of the
 * send overloads. Those overloads hand this object, together with an Activity, a support Fragment
 * or a framework Fragment as host, to AnalyticManager, which can read the values back through the
 * getters.
 */
package com.milador.musicplayalong.analytic;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

public class GrowingioPs {

    private String pageGroup;    // 页面分组变量

    /**
     * All ps fields start null, and bindDataForProductDetail never touches ps7 to ps10.
     */
    private String ps1;
    private String ps2;
    private String ps3;
    private String ps4;
    private String ps5;
    private String ps6;
    private String ps7;
    private String ps8;
    private String ps9;
    private String ps10;

    public String getPageGroup() {
        return pageGroup;
    }

    public GrowingioPs setPageGroup(String pageGroup) {
        this.pageGroup = pageGroup;
        return this;
    }

    public GrowingioPs setPs10(String ps10) {
        this.ps10 = ps10;
        return this;
    }

    public GrowingioPs setPs1(String ps1) {
        this.ps1 = ps1;
        return this;
    }

    public GrowingioPs setPs2(String ps2) {
        this.ps2 = ps2;
        return this;
    }

    public GrowingioPs setPs3(String ps3) {
        this.ps3 = ps3;
        return this;
    }
    public GrowingioPs setPs4(String ps4) {
        this.ps4 = ps4;
        return this;
    }
    public GrowingioPs setPs5(String ps5) {
        this.ps5 = ps5;
        return this;
    }
    public GrowingioPs setPs6(String ps6) {
        this.ps6 = ps6;
        return this;
    }
    public GrowingioPs setPs7(String ps7) {
        this.ps7 = ps7;
        return this;
    }
    public GrowingioPs setPs8(String ps8) {
        this.ps8 = ps8;
        return this;
    }
    public GrowingioPs setPs9(String ps9) {
        this.ps9 = ps9;
        return this;
    }



    public String getPs10() {
        return ps10;
    }

    public String getPs1() {
        return ps1;
    }

    public String getPs2() {
        return ps2;
    }

    public String getPs3() {
        return ps3;
    }

    public String getPs4() {
        return ps4;
    }

    public String getPs5() {
        return ps5;
    }

    public String getPs6() {
        return ps6;
    }

    public String getPs7() {
        return ps7;
    }

    public String getPs8() {
        return ps8;
    }

    public String getPs9() {
        return ps9;
    }

    /*******************************Customer Trace****************************/

    public GrowingioPs bindDataForProductDetail(ProductV3 product){
        // For a null product, or one whose trace id is empty, this returns null instead of this
        // and leaves every field unchanged, so chaining directly off the result needs a null
        // check.
        if (product == null || TextUtils.isEmpty(product.getProductId4Trace())){
            return null;
        }
        // Sets the page group to "ProductDetail" and fills ps1 to ps6 in this order: id, type,
        // title, credit, solo instrument and genre. The credit is turned into text with
        // String.valueOf, whatever type the getter returns.
        setPageGroup("ProductDetail")
                .setPs1(product.getProductId4Trace())
                .setPs2(product.getProductType4Trace())
                .setPs3(product.getTitle4Trace())
                .setPs4(String.valueOf(product.getCredit4Trace()))
                .setPs5(product.getSoloInstrument4Trace())
                .setPs6(product.getGenre4Trace());
        return this;

    }



    /***
     * 将Variable发送至第三方Growingio统计
     * @param activity  宿主
     * @param manager
     */
    public void send(Activity activity, AnalyticManager manager){
        // The three send overloads differ only in the host type they pass on, and each one does
        // nothing when manager is null.
        if (manager!=null){
            manager.sendGrowingioPS(activity,this);
        }
    }

    /***
     * 将Variable发送至第三方Growingio统计
     * @param fragment  宿主
     * @param manager
     */
    public void send(Fragment fragment, AnalyticManager manager){
        if (manager!=null){
            manager.sendGrowingioPS(fragment,this);
        }
    }

    /***
     * 将Variable发送至第三方Growingio统计
     * @param fragment  宿主
     * @param manager
     */
    public void send(android.app.Fragment fragment, AnalyticManager manager){
        if (manager!=null){
            manager.sendGrowingioPS(fragment,this);
        }
    }

}
