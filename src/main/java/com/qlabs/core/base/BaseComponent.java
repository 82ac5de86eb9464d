package com.qlabs.core.base;

/**
 * Loaded by RestPreloader to pull this package's classes in early.
 */
public final class BaseComponent {
}
