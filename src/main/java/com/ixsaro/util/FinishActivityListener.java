/*
 * Click listener that finishes the Activity given at construction. AhoUtil.MessageBox attaches it
 * to the Close button when asked to end the screen.
 */
package com.ixsaro.util;

import android.app.Activity;
import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    
    FinishActivityListener(Activity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
