/*
 * Holds up to ten named custom variables, cs1 to cs10, each kept as a Pair of name and value, for
 * delivery to Growingio through AnalyticManager. Chained setters fill the slots and send() passes
 * the whole object to AnalyticManager.sendGrowingioCS, which can read the slots back through the
 * getters. Slots that are never set stay null.
 */
package com.milador.musicplayalong.analytic;

import android.support.v4.util.Pair;

import com.milador.musicplayalong.AnalyticManager;

/***
 *  Growingio 自定义变量cs1-cs10
 *
 */
public class GrowingioCs {

    /**
     * Each slot stays null until its setter runs, so code reading the getters has to handle null
     * for any unset slot.
     */
    private Pair<String,String> cs10;
    private Pair<String,String> cs1;
    private Pair<String,String> cs2;
    private Pair<String,String> cs3;
    private Pair<String,String> cs4;
    private Pair<String,String> cs5;
    private Pair<String,String> cs6;
    private Pair<String,String> cs7;
    private Pair<String,String> cs8;
    private Pair<String,String> cs9;


    // 习惯性链式调用，方便外部调用返回当前对象
    public GrowingioCs setCs10(String var,String value){
        // Every setter builds a new Pair and replaces the slot, so calling the same setter twice
        // keeps only the last name and value.
        this.cs10 = new Pair<>(var,value);
        return this;
    }
    public GrowingioCs setCs1(String var,String value){
        this.cs1 = new Pair<>(var,value);
        return this;
    }

    public GrowingioCs setCs2(String var,String value){
        this.cs2 = new Pair<>(var,value);
        return this;
    }

    public GrowingioCs setCs3(String var,String value){
        this.cs3 = new Pair<>(var,value);
        return this;
    }

    public GrowingioCs setCs4(String var,String value){
        this.cs4 = new Pair<>(var,value);
        return this;
    }

    public GrowingioCs setCs5(String var,String value){
        this.cs5 = new Pair<>(var,value);
        return this;
    }

    public GrowingioCs setCs6(String var,String value){
        this.cs6 = new Pair<>(var,value);
        return this;
    }

    public GrowingioCs setCs7(String var,String value){
        this.cs7 = new Pair<>(var,value);
        return this;
    }
    public GrowingioCs setCs8(String var,String value){
        this.cs8 = new Pair<>(var,value);
        return this;
    }

    public GrowingioCs setCs9(String var,String value){
        this.cs9 = new Pair<>(var,value);
        return this;
    }

    public Pair<String, String> getCs10() {
        return cs10;
    }

    public Pair<String, String> getCs1() {
        return cs1;
    }

    public Pair<String, String> getCs2() {
        return cs2;
    }

    public Pair<String, String> getCs3() {
        return cs3;
    }

    public Pair<String, String> getCs4() {
        return cs4;
    }

    public Pair<String, String> getCs5() {
        return cs5;
    }

    public Pair<String, String> getCs6() {
        return cs6;
    }

    public Pair<String, String> getCs7() {
        return cs7;
    }

    public Pair<String, String> getCs8() {
        return cs8;
    }

    public Pair<String, String> getCs9() {
        return cs9;
    }

    /***
     * 将当前变量发送至AnalyticManager进行发送。
     * @param manager
     */
    public void send(AnalyticManager manager){
        // With a null manager nothing is sent and no exception is thrown.
        if (manager!=null){
            manager.sendGrowingioCS(this);
        }
    }
}
