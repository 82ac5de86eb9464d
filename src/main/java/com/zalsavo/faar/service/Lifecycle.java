/*
 * Declares a start and a stop call, each taking no arguments and returning nothing.
 */
package com.zalsavo.faar.service;

public interface Lifecycle {

    void start();

    void stop();

}
