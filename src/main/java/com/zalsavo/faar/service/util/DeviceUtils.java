package com.zalsavo.faar.service.util;

/**
 * Device helper handed to the wake-up scheduler; it carries no state.
 */
public final class DeviceUtils {
}
