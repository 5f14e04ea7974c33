/*
 * Contract for the four events ApplicationLifeController sends: create, running on each visible
 * activity start, pause when none is visible, and destroy.
 */
package com.milador.lib.app;

import android.content.Context;

public abstract interface MiladorApplicationLifecycleCallback
{
  public abstract void onApplicationCreate(Context application);
  
  public abstract void onApplicationRunning(Context application);
  
  public abstract void onApplicationPause(Context application);
  
  public abstract void onApplicationDestory(Context application);
}
