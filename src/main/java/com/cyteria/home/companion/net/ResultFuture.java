package com.cyteria.home.companion.net;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Holds the result of an asynchronous action and chains further actions to be performed when
 * the asynchronous action is completed.
 *
 * @param <K> return type of previous future's action ('param' type for current future)
 * @param <V> return type of current future's action
 */
public class ResultFuture<K, V> implements Future<V> {

    /**
     * Runs once per completion, inside the lock; its return value becomes this future's result.
     */
    private final Function<K, V> _function;
    private final Object _synObject = new Object();

    /**
     * Only one successor is kept; a later then() call replaces the earlier one.
     */
    private ResultFuture<V, ?> _next;
    private ResultFuture<Throwable, ?> _errorCb;

    private K _param;
    // Volatile, as a waiter in get() reads them without the lock while another thread completes.
    private volatile Throwable _error;
    private volatile V _result;
    private volatile boolean _completed;

    private volatile Thread _waitingThread;

    public ResultFuture(Function<K, V> function) {
        _function = function;

    }

    @Override
    public boolean cancel(boolean b) {
        return false;
    }

    /**
     * Allows consuming exceptions emitted by a previous {@link ResultFuture} in the execution chain.
     *
     * @param cb Callback to invoke when an error was emitted
     * @param <E> Invocation return type
     * @return Newly created {@link ResultFuture} to continue chain execution
     */
    public <E> ResultFuture<Throwable, E> exceptionally(Function<Throwable, E> cb)
    {
        boolean invoke;
        ResultFuture<Throwable, E> future = new ResultFuture<>(cb);

        synchronized (_synObject)
        {
            _errorCb = future;
            invoke = _error != null;
        }

        if (invoke)
            future.onComplete(_error);

        return future;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        // A null result counts as not finished, so a function that returns null makes get() park
        // until an error arrives.
        if (_result != null)
            return _result;

        // Only one waiting thread is recorded; a second caller of get() overwrites the first.
        _waitingThread = Thread.currentThread();
        while (_result == null && _error == null)
        {
            // Parking may return spuriously, so the loop checks the state again every time.
            LockSupport.park(this);
            if (Thread.interrupted())
                throw new InterruptedException();
        }

        if (_error != null)
            throw new ExecutionException(_error);

        return _result;
    }

    @Override
    public V get(long l, TimeUnit timeUnit) {
        return null;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    /**
     * Retries get() after interrupts and returns null only when an ExecutionException ends the
     * wait.
     */
    public V join()
    {
        V result = null;
        while(result == null)
        {
            try
            {
                result = get();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
                break;
            }
        }

        return result;
    }

    /**
     * The function runs while the lock is held, so a slow function blocks then() and
     * exceptionally() callers. A function that throws fails this future with what it threw.
     */
    protected void onComplete(K param) {
        boolean invokeNext;
        RuntimeException thrown = null;

        synchronized (_synObject)
        {
            _param = param;
            try
            {
                _result = _function.invoke(param);
            }
            catch (RuntimeException e)
            {
                thrown = e;
            }
            _completed = thrown == null;
            invokeNext = _next != null;
        }

        if (thrown != null)
        {
            onError(thrown);
            return;
        }

        // Waking happens after the lock is released; the waiter reads _result itself once
        // unparked.
        if (_waitingThread != null)
        {
            LockSupport.unpark(_waitingThread);
            _waitingThread = null;
        }

        // The successor is run on this same thread, so a long chain completes recursively.
        if (invokeNext)
            _next.onComplete(_result);
    }

    /**
     * An error goes to the error callback if one is registered, and otherwise passes on down the
     * then() chain.
     */
    protected void onError(Throwable error) {
        boolean bubbleError;
        ResultFuture next = null;
        synchronized (_synObject)
        {
            _error = error;
            bubbleError = _errorCb == null;
            if (!bubbleError)
                next = _errorCb;
            else if(_next != null)
                next = _next;
        }

        if (_waitingThread != null)
        {
            LockSupport.unpark(_waitingThread);
            _waitingThread = null;
        }

        // The error callback receives the error as its normal input, which ends error propagation
        // at that point.
        if (next != null)
            if (next.equals(_errorCb))
                _errorCb.onComplete(_error);
            else
                next.onError(_error);
    }

    /**
     * Defines an action {@link ResultFuture#onComplete(K)} should invoke when it finishes it's execution.
     *
     * @param cb      Callback to invoke when {@link ResultFuture#onComplete(K)} finishes
     * @param <E>     Invocation return type
     * @return        Newly created {@link ResultFuture} to continue chain execution
     */
    public <E> ResultFuture<V, E> then(Function<V, E> cb)
    {
        ResultFuture<V, E> future = new ResultFuture<V, E>(cb);
        boolean invoke;
        Throwable error;
        synchronized (_synObject)
        {
            _next = future;
            // If this step has already completed, even with a null result, the new step runs at
            // once on the calling thread; an error that came first is passed on to it.
            invoke = _completed;
            error = _error;
        }

        if (invoke)
            future.onComplete(_result);
        else if (error != null)
            future.onError(error);

        return future;
    }
}
