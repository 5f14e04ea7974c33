/*
 * Boots the library's Application: stores itself in a static field, initialises the data sync
 * helper and hooks it into ApplicationLifeController, then enables debug-only logging and records
 * living activities in a static stack. The helper is registered before
 * controller.onApplicationCreate so it receives the create event that call sends. A separate
 * lifecycle callback pushes each created activity and removes it on destroy, and
 * getForgroundActivity reads the top of that stack.
 */
package com.milador.lib.app;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.utility.AppUtils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.util.Stack;

public class MiladorApplication
  extends Application
{
  private static final String TAG = "activityLifecycle";
  /**
   * Set at the start of onCreate; null until the platform has created the application.
   */
  public static MiladorApplication sApplication;
  public static Stack<Activity> activityStack;
  
  @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;

        MiladorDataSyncHelper dataSyncHelper = MiladorDataSyncHelper.getInstance();

        // The helper is initialised before it is registered, so it is ready when the controller's
        // create event reaches it.
        if (dataSyncHelper != null)
            dataSyncHelper.init(this);

        ApplicationLifeController controller = ApplicationLifeController.getInstance();

        if (controller != null) {
            if (dataSyncHelper != null)
                controller.registerAppLifecycleCallback(dataSyncHelper);

            controller.onApplicationCreate(this);
        }

        initLogger();
        registerActivityLifecycle();
    }
  
  private void initLogger() {
      // Below API 21 no adapter is added to Logger.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          Logger.addLogAdapter(new AndroidLogAdapter() {
              @Override
              public boolean isLoggable(int priority, String tag) {
                  // Evaluated on each log call, so output follows whatever AppUtils.isDebuggable
                  // reports for the application context.
                  return AppUtils.isDebuggable(MiladorApplication.this.getApplicationContext());
              }
          });
      }
  }
  
  
  private void registerActivityLifecycle() {
    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Created on the first activity creation, so it stays null until then.
            if (activityStack == null) {
                activityStack = new Stack<Activity>();
            }
            // Appended at the top, so the last element is the most recently created activity still
            // alive.
            activityStack.add(activity);
            Logger.t(TAG).d(activity + "--> onActivityCreated");
        }
        
        @Override
        public void onActivityStarted(Activity activity) {
            Logger.t(TAG).d(activity + "--> onActivityStarted");
        }
        
        @Override
        public void onActivityResumed(Activity activity) {
            Logger.t(TAG).d(activity + "--> onActivityResumed");
        }
        
        @Override
        public void onActivityPaused(Activity activity) {
            
            Logger.t(TAG).d(activity + "--> onActivityPaused");
        }
        
        @Override
        public void onActivityStopped(Activity activity) {
            Logger.t(TAG).d(activity + "--> onActivityStopped");
        }
        
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Logger.t(TAG).d(activity + "--> onActivitySaveInstanceState");
        }
        
        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.t(TAG).d(activity + "--> onActivityDestroyed");
            // Removed on destroy, so the stack holds activities created and not yet destroyed.
            activityStack.remove(activity);
        }
    });
  }
  
  
  /**
     * 最后开启的activity
     *
     * @return 返回堆栈中最后的activity
     */
    public static Activity getForgroundActivity() {
        // Throws NullPointerException before any activity exists and EmptyStackException once all
        // have been destroyed.
        return activityStack.lastElement();
    }

    /**
     * Same instance as sApplication; null before onCreate runs.
     */
    public static MiladorApplication getApp() {
        return sApplication;
    }
}
