/*
 * Generic listener registration for any producer of events of type T.
 */
package com.zalsavo.faar.service;

/**
 * A source of events of type T that RunnerListeners register with.
 */
public interface ContentSource<T> {

    void addListener(RunnerListener<T> listener);
}
