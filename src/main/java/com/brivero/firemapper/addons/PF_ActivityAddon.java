package com.brivero.firemapper.addons;

import android.app.Activity;

/**
 * Addon that is told when the main activity pauses or resumes.
 */
public interface PF_ActivityAddon {

    /**
     * <p>Called when the activity pauses.</p>
     *
     * @param activity is the activity that is pausing.
     */
    public void onActivityPause(Activity activity);

    /**
     * <p>Called when the activity resumes.</p>
     *
     * @param activity is the activity that is resuming.
     */
    public void onActivityResume(Activity activity);


}
