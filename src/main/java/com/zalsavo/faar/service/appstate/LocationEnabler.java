/*
 * A single callback for foreground changes; EnablerHub always passes a null activity.
 */
package com.zalsavo.faar.service.appstate;

import android.app.Activity;

/**
 * Told by the EnablerHub when the app's foreground state may have changed.
 */
public interface LocationEnabler {
    void activityChange(Activity activity, boolean isForegroundActivity);
}
