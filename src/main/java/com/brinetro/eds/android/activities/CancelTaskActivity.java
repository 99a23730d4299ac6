/*
 * Asks the user to confirm cancelling the current file operation. Yes sends a "cancel_task" action
 * to FileOpsService and closes the screen, while No only closes it.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.brinetro.eds.android.helpers.ActivityHelper;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.service.FileOpsService;

public class CancelTaskActivity extends Activity {
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        ActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cancel_task_activity);
    }

    public void onNoClick(final View view) {
        finish();
    }

    public void onYesClick(final View view) {
        // The cancel request goes to the service as an action string in a service intent, so it
        // works even though this activity holds no reference to the running task.
        final Intent intent = new Intent(this, FileOpsService.class);
        intent.setAction("cancel_task");
        startService(intent);
        finish();
    }
}
