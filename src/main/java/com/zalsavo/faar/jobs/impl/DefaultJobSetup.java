/*
 * Declares a final class with no fields or methods, so it holds no state.
 */
package com.zalsavo.faar.jobs.impl;

public final class DefaultJobSetup {
}
