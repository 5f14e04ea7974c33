/*
 * Sends events to UMeng's MobclickAgent through one shared instance. Callers set the event id and
 * an optional data map on getInstance(), then call trace().
 */
package com.milador.musicplayalong.analytic;

import com.milador.musicplayalong.GartetorApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UMengAnalyticManager implements IAnalyticManager {
    //扩展数据
    private HashMap<String,String> mAnalyticData;
    //事件ID
    private String mEventId;

    /**
     * The private constructor leaves Holder as the only place an instance is made, so every caller
     * shares the same event id and data fields.
     */
    private UMengAnalyticManager(){}

    @Override
    public IAnalyticManager setAnalyticData(HashMap<String, String> mAnalyticData) {
        this.mAnalyticData = mAnalyticData;
        return this;
    }

    @Override
    public IAnalyticManager setAnalyticEventID(String mEventId) {
        this.mEventId = mEventId;
        return this;
    }

    @Override
    public void trace() {
        // A null or empty map sends the event id alone; otherwise the map is sent along as event
        // attributes. The id and map stay set after sending, so calling trace() again without the
        // setters sends them a second time.
        if(mAnalyticData==null||mAnalyticData.size()<=0){
            MobclickAgent.onEvent(GartetorApplication.getApp().getApplicationContext(), mEventId);
        }else{
            MobclickAgent.onEvent(GartetorApplication.getApp().getApplicationContext(), mEventId,mAnalyticData);
        }
    }
    public static IAnalyticManager getInstance(){
        return Holder.sManager;
    }

    /**
     * Holder's static initializer runs the first time getInstance touches it. This delays creating
     * the manager until it is needed, and the JVM's class initialization makes sure only one
     * instance is created.
     */
    public static class Holder{
        private static final UMengAnalyticManager sManager;
        static {
            sManager = new UMengAnalyticManager();
        }
    }
}
