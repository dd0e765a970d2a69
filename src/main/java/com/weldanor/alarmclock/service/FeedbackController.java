/*
 * When sleep ends, it may post a feedback request. On the soft alarm, it records the current time
 * as the dream's wake time. Both use the intent's dream_uri. Intents without one are logged in
 * onSleepEnded and ignored in onSoftAlarm.
 */
package com.weldanor.alarmclock.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.feedback.FeedbackActivity;

/**
 * Manages UI - bot notifications and activities.
 * <ul>
 * <li>Asks user for feedback when sleep ends</li>
 * <li>Stores the wake time on the soft alarm</li>
 * </ul>
 * 
 * 
 */
public class FeedbackController extends AlarmActionReceiver {

    @Override
    protected final void onSleepEnded(Context context, Intent intent) {
        if (intent.getParcelableExtra("dream_uri") == null) //$NON-NLS-1$
            Log.w("KosAlarm", "no data in " + intent); //$NON-NLS-1$ //$NON-NLS-2$
        else {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            String feedback = prefs.getString("feedback", "always"); //$NON-NLS-1$ //$NON-NLS-2$
            // feedback defaults to always. With sometimes, the request is posted when Math.random,
            // uniform in [0,1), exceeds 0.4, which is about 60% of the time. Any other value never
            // posts one.
            if (feedback.equals("always")) //$NON-NLS-1$
                FeedbackActivity.notifyFeedback(context, intent);
            else if (feedback.equals("sometimes") && Math.random() > .4f) //$NON-NLS-1$
                FeedbackActivity.notifyFeedback(context, intent);
        }
    }

    @Override
    protected final void onSoftAlarm(Context context, Intent intent) {
        Uri dream = intent.getParcelableExtra("dream_uri"); //$NON-NLS-1$
        if (dream != null) {
            // A new repository is built from the context's content resolver on each call.
            DreamRepository repository = new DreamRepository(
                    context.getContentResolver());
            repository.setWakeTime(dream, System.currentTimeMillis());
        }

    }

}
