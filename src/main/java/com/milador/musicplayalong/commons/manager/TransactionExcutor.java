/*
 * Hooks the thread pool's before- and after-run callbacks for runnables that are a DecoraterTask
 * wrapping a TransactionTask; other runnables just reach the superclass hooks. Before a run it
 * reports the start to executeListener, records the worker thread and moves a PENDING task to
 * PROCESSING. After the run it reports the finish, then sends a completed or failed task to a new
 * MusicPlayAlongWorkingNotifier along with manager. A retryable failure is instead offered to
 * executeListener.autoRetry. Tasks flagged by willCancel skip this bookkeeping after their
 * listener start call.
 */
package com.milador.musicplayalong.commons.manager;

import android.util.Log;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.commons.manager.task.TransactionTask;

import java.util.concurrent.RejectedExecutionHandler;

class TransactionExcutor extends AbstractScheduledThreadPool {

  public TransactionExcutor(final int corePoolSize, final RejectedExecutionHandler rejectedHandler) {
    super(corePoolSize, rejectedHandler);
  }

  public TransactionExcutor(final int corePoolSize) {
    super(corePoolSize);
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    Log.d("MusicPlayAlongManager", "transaction task ... in thread pool afterExecute... " + r);
    if (r == null) {
      super.afterExecute(r, t);
    } else {
      if (r instanceof DecoraterTask) {
        DecoraterTask decorater = (DecoraterTask) r;
        if (decorater.getOrgTask() instanceof TransactionTask) {
          TransactionTask tt = (TransactionTask) decorater.getOrgTask();
          // A task cancelled with cancel(true) returns here, so it gets no finish callback, no
          // notification and no closeFinishingExecuteTask call.
          if (tt.willCancel()) {
            super.afterExecute(r, t);
            return;
          }
          // The finish callback runs before the state checks, so the listener sees the state that
          // runCalls left: COMPLETED, EXCEPTION, or the starting state if the queue was empty.
          if (this.executeListener != null) {
            this.executeListener.performFinishingExecuteTask(tt, t);
          }

          if (tt.getState() == MusicPlayAlongTask.STATE_COMPLETED) {

            Log.d("MusicPlayAlongManager", "transaction task ... in thread pool completed... ");
            if (tt != null && !tt.willCancel()) {
              MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
              notifier.notify(tt, manager);
            }

          }
          if (tt.getState() == MusicPlayAlongTask.STATE_EXCEPTION) {
            Log.d("MusicPlayAlongManager",
                "transaction task ... in thread pool exception... " + tt.getException());
            // A retryable failure is marked RETRY and handed to the listener instead of being
            // notified; a failure that is not retried reaches the notifier.
            if (tt.isRetryable() && !tt.willCancel() && executeListener != null) {
              // RETRY is set before autoRetry is asked, so the listener sees a retrying task. If
              // autoRetry returns false, EXCEPTION is restored so the notifier reports the
              // failure.
              tt.setState(MusicPlayAlongTask.STATE_RETRY);

              if (!executeListener.autoRetry(tt)) {
                tt.setState(MusicPlayAlongTask.STATE_EXCEPTION);
                MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
                notifier.notify(tt, manager);
              }

            } else {
              if (tt != null && !tt.willCancel()) {
                MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
                notifier.notify(tt, manager);
              }
            }
          }
        }
      }
      super.afterExecute(r, t);
      // The test is on r itself, not on the wrapped task, so a task reached only through
      // getOrgTask does not get this call.
      if (this.executeListener != null && r instanceof MusicPlayAlongTask) {
        MusicPlayAlongTask task = (MusicPlayAlongTask) r;
        executeListener.closeFinishingExecuteTask(task, t);
      }
    }
  }

  @Override
  protected void beforeExecute(final Thread t, final Runnable r) {
    Log.d("MusicPlayAlongManager", "transaction task ... in thread pool beforeExecute... " + r);
    if (r == null) {
      super.beforeExecute(t, r);
    } else {
      if (r instanceof DecoraterTask) {
        DecoraterTask decorater = (DecoraterTask) r;
        if (decorater.getOrgTask() instanceof TransactionTask) {
          TransactionTask tt = (TransactionTask) decorater.getOrgTask();
          // The start callback fires even for a task flagged by willCancel, while afterExecute
          // checks willCancel first.
          if (this.executeListener != null) {
            this.executeListener.performStartingExecuteTask(t, tt);
          }

          if (tt.willCancel()) {
            super.beforeExecute(t, r);
            return;
          }

          Log.d("MusicPlayAlongManager",
              "TransactionTask task ...running action " + tt.getAction());
          tt.setCurrentThread(t);
          // Only PENDING advances to PROCESSING. A copy from createRetryTask starts in RETRY and
          // keeps that state through its run.
          if (tt.getState() == MusicPlayAlongTask.STATE_PENDING) {
            tt.nextState();
          }
        }
      }
      super.beforeExecute(t, r);
    }
  }

}
