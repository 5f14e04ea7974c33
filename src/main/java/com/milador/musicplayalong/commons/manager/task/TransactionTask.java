/*
 * Chains several callables into one FutureTask. createTransactionTask links a TransactionCallable
 * back to the task, so running it calls runCalls. runCalls takes queued steps in order and keeps
 * them in ranTasks. The first failure stores the exception, sets EXCEPTION and rethrows, leaving
 * later steps queued. createRetryTask builds a new transaction from ranTasks followed by the steps
 * still queued, so a retry reruns every step from the start.
 */
package com.milador.musicplayalong.commons.manager.task;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

/**
 * <p>
 * Transaction task. Transaction is a case of one more task linked together,
 * each one follows after the last one completed, and the result of the last
 * task in the chain is the result of the transaction
 * </p>
 * 
 */
public class TransactionTask<T> extends MusicPlayAlongTask<T> {

    /**
     * Raw Callable lets steps with different result types share one queue, and runCalls casts each
     * to Callable<T>.
     */
    private Queue<Callable> tasks = new LinkedList<Callable>();
    private Queue<Callable> ranTasks = new LinkedList<Callable>();

    public TransactionTask(TransactionCallable<T> callable, String action) {
        super(callable, action);

        callable.setTask(this);
    }

    public boolean appendTask(Callable task) {
        // A null step is refused and returns false.
        return task != null ? tasks.add(task) : false;
    }

    public static final <T> TransactionTask<T> createTransactionTask(final String action) {
        TransactionCallable<T> tc = new TransactionCallable<T>();

        return new TransactionTask<T>(tc, action);
    }

    void appendTasks(List<Callable> tasks) {
        if (tasks != null) {
            this.tasks.addAll(tasks);
        }
    }

    @Override
    public MusicPlayAlongTask<T> createRetryTask() {
        TransactionTask<T> retryTask = TransactionTask.createTransactionTask(this.getAction());

        retryTask.setResultListener(getResultListener());
        retryTask.setRetryTimes(getRetryTimes());
        retryTask.setTetriedTimes(getRetriedTimes());

        // Steps already taken come first. For steps A, B, C where B failed, ranTasks is [A, B] and
        // tasks is [C], so the retry queue is A, B, C.
        List<Callable> list = new LinkedList<Callable>();
        list.addAll(ranTasks);
        list.addAll(tasks);
        retryTask.appendTasks(list);

        setCurrentThread(null);
        setState(STATE_RETRY);
        return retryTask;
    }

    /**
     * Returns the last entry of ranTasks, or null if it is empty; after a failure this is the
     * failing step.
     */
    public Callable getLastCallee() {
        Callable calleeTask = null;
        if (!ranTasks.isEmpty()) {
            int n = ranTasks.size();
            Callable[] cs = new Callable[n];
            ranTasks.toArray(cs);
            calleeTask = cs[n - 1];
        }
        return calleeTask;
    }

    @SuppressWarnings("unchecked")
    T runCalls() throws Exception {
        T result = null;
        while (!tasks.isEmpty()) {
            Callable<T> callable = (Callable<T>) tasks.poll();
            Throwable exception = null;
            boolean goon = true;
            Callable<T> nextCalls = null;
            try {
                result = callable.call();
            } catch (Throwable e) {
                exception = e;
            }
            // The next step is peeked before deciding, so the listener hook targets the step that
            // will run next.
            if (!tasks.isEmpty()) {
                nextCalls = (Callable<T>) tasks.peek();
            }

            if (exception != null) {
                setException(exception);
                toExceptionState();
                ranTasks.add(callable);
                // FutureTask.run catches this and calls setException again, so getException
                // returns this wrapping Exception, whose cause is the original.
                throw new Exception(exception);
            } else {
                // previous is passed only when the finished step is itself a MusicPlayAlongTask;
                // otherwise the listener gets null.
                if (!tasks.isEmpty() && nextCalls instanceof TransactionListener) {
                    TransactionListener<T> listener = (TransactionListener<T>) nextCalls;
                    MusicPlayAlongTask previous = null;
                    if (callable instanceof MusicPlayAlongTask) {
                        previous = (MusicPlayAlongTask) callable;
                    }
                    goon = listener.onPreviousTaskCompleted(previous, result);
                }
            }

            // When the listener returns false, the finished step is left out of ranTasks, and the
            // loop still polls the next step.
            if (goon) {
                ranTasks.add(callable);
                if (tasks.isEmpty()) {
                    // COMPLETED is set only after the last queued step finishes, and the result
                    // returned is that step's value.
                    setState(STATE_COMPLETED);
                    break;
                }
            }
        }

        return result;
    }

}
