/*
 * One-argument callback; the game hands its own implementation in, for example to learn whether
 * an ad was watched.
 */
package com.libs.tools.unitylibs.base;

public interface CallBackParams<T> {
    void call(T t);
}
