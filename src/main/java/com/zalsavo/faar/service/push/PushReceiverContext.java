/*
 * Constructed from an Android Context; the class declares no fields or methods.
 */
package com.zalsavo.faar.service.push;

import android.content.Context;

/**
 * The context pushes are received in, built over the app's Context; it offers no members.
 */
public final class PushReceiverContext {

    public PushReceiverContext(Context context) {
    }
}
