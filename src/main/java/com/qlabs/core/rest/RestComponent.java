package com.qlabs.core.rest;

/**
 * Loaded by RestPreloader to pull this package's classes in early.
 */
public final class RestComponent {
}
