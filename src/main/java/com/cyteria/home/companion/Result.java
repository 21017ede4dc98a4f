package com.cyteria.home.companion;

/**
 * A data holder class that holds a result or error.
 *
 * @param <T> value type.
 */
public class Result<T> {

    private T value;
    private Throwable error;

    public Result(T t) {
        this.value = t;
    }

    public Result(Throwable e) {
        this.error = e;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Throwable getError() {
        return error;
    }
}
