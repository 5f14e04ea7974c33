/*
 * Delivers a finished task's outcome first to the task's own result listener and then to every
 * listener the manager holds for the task's action. notify chooses completion or exception
 * delivery from the task state and then marks the task FINISH. notifyOnAnotherThread runs
 * exception delivery on a new thread. Listeners of the UI-posting kind are called only while
 * UIExists is true, and action listeners that fail this check are unregistered. An exception
 * thrown by a callback is wrapped in a ManagerCallbackException and passed to that same listener's
 * onException.
 */
package com.milador.musicplayalong.commons.manager;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.commons.manager.task.SingleTask;

import java.util.Iterator;

class MusicPlayAlongWorkingNotifier {

	/**
	 * The task's own listener is told first. Action listeners follow unless the task is in state RETRY
	 * or FINISH. A listener that throws gets a second onException with a ManagerCallbackException, and
	 * an exception from that second call propagates.
	 */
	private synchronized <T> void onTaskExcepteNotify(MusicPlayAlongTask<T> t,
			MusicPlayAlongManager mgr) {
		if (t instanceof SingleTask) {
			SingleTask<T> st = (SingleTask<T>) t;
			if (st.getResultListener() != null) {
				boolean toPost = true;
				// An own listener whose UI is gone is skipped but stays on the task. Only action
				// listeners are ever unregistered.
				if (st.getResultListener() instanceof TaskResultPostToUIListener) {
					TaskResultPostToUIListener<T> uil = (TaskResultPostToUIListener<T>) st
							.getResultListener();
					toPost = uil.UIExists();
				}
				if (toPost) {
					try {
						st.getResultListener().onException(st, mgr,
								st.getException());
					} catch (Exception e) {
						String m = "There is an exception in " + t.getAction()
								+ " exception : " + e;
						ManagerCallbackException ce = new ManagerCallbackException(
								m, e);
						st.getResultListener().onException(t, mgr, ce);
					}
					// Reached only after the listener was called and either returned or had its
					// failure reported. If the second onException throws, the task is not moved to
					// waiting.
					st.waittingForCommand();
				}
			}
		} else if (t != null && t.getResultListener() != null) {
			boolean toPost = true;
			if (t.getResultListener() instanceof TaskResultPostToUIListener) {
				TaskResultPostToUIListener<T> uil = (TaskResultPostToUIListener<T>) t
						.getResultListener();
				toPost = uil.UIExists();
			}
			if (toPost) {
				try {
					t.getResultListener().onException(t, mgr, t.getException());
				} catch (Exception e) {
					String m = "There is an exception in " + t.getAction()
							+ " exception : " + e;
					ManagerCallbackException ce = new ManagerCallbackException(
							m, e);
					t.getResultListener().onException(t, mgr, ce);
				}
			}
		}
		if (mgr != null && t != null
				&& t.getState() != MusicPlayAlongTask.STATE_RETRY
				&& t.getState() != MusicPlayAlongTask.STATE_FINISH) {
			Iterator<TaskResultListener> i = mgr.getActionListener(t
					.getAction());
			if (i != null) {
				// The iterator walks a snapshot of the copy-on-write set, so unregistering inside
				// the loop neither throws nor changes which listeners this pass visits.
				while (i.hasNext()) {
					TaskResultListener<T> trl = i.next();
					if (trl != null) {
						boolean toPost = true;
						if (trl instanceof TaskResultPostToUIListener) {
							TaskResultPostToUIListener<T> uil = (TaskResultPostToUIListener<T>) trl;
							toPost = uil.UIExists();
							if (!toPost)
								mgr.unregisterListener(trl);
						}
						if (toPost) {
							try {
								trl.onException(t, mgr, t.getException());
							} catch (Exception e) {
								String m = "There is an exception in "
										+ t.getAction() + " exception : " + e;
								ManagerCallbackException ce = new ManagerCallbackException(
										m, e);
								trl.onException(t, mgr, ce);
							}
						}
					}
				}
			}
		}
	}

	private <T> void onTaskCompletedNotify(MusicPlayAlongTask<T> t,
			MusicPlayAlongManager mgr) {
		// If the task is not done, no listener is told and the state is not advanced.
		if (t.isDone()) {
			TaskResultListener<T> tl = t.getResultListener();
			if (tl != null) {
				boolean toPost = true;
				if (tl instanceof TaskResultPostToUIListener) {
					TaskResultPostToUIListener<T> uil = (TaskResultPostToUIListener<T>) tl;
					toPost = uil.UIExists();
				}
				if (toPost) {
					try {
						// t.get() is called again for each listener, and an exception from it is
						// reported to that listener the same way as one from onCompleted.
						tl.onCompleted(t.getAction(), t.get());
					} catch (Exception e) {
						String m = "There is an exception in " + t.getAction()
								+ " completed : " + e;
						ManagerCallbackException ce = new ManagerCallbackException(
								m, e);
						tl.onException(t, mgr, ce);
					}
				}
			}

			if (mgr != null) {
				Iterator<TaskResultListener> i = mgr.getActionListener(t
						.getAction());
				if (i != null) {
					while (i.hasNext()) {
						TaskResultListener<T> trl = i.next();
						if (trl != null) {
							boolean toPost = true;
							if (trl instanceof TaskResultPostToUIListener) {
								TaskResultPostToUIListener<T> uil = (TaskResultPostToUIListener<T>) trl;
								toPost = uil.UIExists();
								if (!toPost)
									mgr.unregisterListener(trl);
							}
							if (toPost) {
								try {
									trl.onCompleted(t.getAction(), t.get());
								} catch (Exception e) {
									String m = "There is an exception in "
											+ t.getAction()
											+ " completed : "
											+ e;
									ManagerCallbackException ce = new ManagerCallbackException(
											m, e);
									trl.onException(t, mgr, ce);
								}
							}
						}
					}
				}
			}

			// Runs only for a done task, after every listener has been called.
			t.nextState();
		}
	}

	/**
	 * Only states COMPLETED and EXCEPTION trigger notification. Each then forces FINISH, overwriting the state
	 * that onTaskCompletedNotify advanced to.
	 */
	protected <T> void notify(MusicPlayAlongTask<T> t, MusicPlayAlongManager mgr) {
		// With a null task or manager, nothing is delivered and the state is left as it is.
		if (t == null || mgr == null)
			return;

		switch (t.getState()) {
		case MusicPlayAlongTask.STATE_COMPLETED:
			onTaskCompletedNotify(t, mgr);
			t.setState(MusicPlayAlongTask.STATE_FINISH);
			break;
		case MusicPlayAlongTask.STATE_EXCEPTION:
			onTaskExcepteNotify(t, mgr);
			t.setState(MusicPlayAlongTask.STATE_FINISH);
			break;
		// Other states, such as RETRY, get no notification and keep their state.
		default:
			break;
		}
	}

	<T> void notifyOnAnotherThread(final MusicPlayAlongTask<T> t,
			final MusicPlayAlongManager mgr) {
		// Only tasks that recorded an exception are delivered. Each call starts a fresh thread and
		// returns before delivery. Unlike notify, this path does not set FINISH afterwards.
		// Because onTaskExcepteNotify is synchronized on this notifier, deliveries through one
		// instance run one at a time.
		if (t == null || mgr == null || t.getException() == null)
			return;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				onTaskExcepteNotify(t, mgr);
			}
		})).start();
	}
}
