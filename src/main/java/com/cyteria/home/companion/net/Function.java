/*
 * A single-method callback turning a T into a V; ResultFuture runs these.
 */
package com.cyteria.home.companion.net;

public interface Function<T, V> {

    V invoke(T t);
}
