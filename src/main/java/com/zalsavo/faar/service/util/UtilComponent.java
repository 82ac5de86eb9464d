package com.zalsavo.faar.service.util;

/**
 * Loaded by RestPreloader to pull this package's classes in early.
 */
public final class UtilComponent {
}
