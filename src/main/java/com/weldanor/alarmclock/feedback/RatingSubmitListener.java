/*
 * Handles OK in the feedback dialog: reads the rating bar and shows a random thank-you from one of
 * three string arrays chosen by rating. It then resets the cancel counter, stores the rating on
 * the activity's dream record and may start the upload service.
 */
package com.weldanor.alarmclock.feedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.database.DreamRepository;

import java.util.Random;

final class RatingSubmitListener implements DialogInterface.OnClickListener {
    private FeedbackActivity activity;
    private SharedPreferences prefs;
	private View dialogView;

    RatingSubmitListener(FeedbackActivity activity, View dialogView, SharedPreferences prefs) {
        this.activity = activity;
        this.dialogView = dialogView;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.rating_bar);
    	DreamRepository database = new DreamRepository(this.activity.getContentResolver());
		float rating = ratingBar.getRating();
		int id;
		// Doubling and rounding maps half-star ratings to 0 through 10. For example, 1.5 gives 3
		// and the low array, 4.0 gives 8 and the high one, and 3.0 gives 6 and the middle one.
		switch (Math.round(rating * 2)) {
		case 0:
		case 1:
		case 2:
		case 3:
			// up to 1.5 out of 5
			id = R.array.feedback_thanks_0;
			break;
		case 8:
		case 9:
		case 10:
			// 4 out of 5 or more
			id = R.array.feedback_thanks_5;
			break;
		default:
			id = R.array.feedback_thanks;
		}

		Resources resources = activity.getResources();
		String[] thanksToChoose = resources.getStringArray(id);
		Random random = new Random();
		// The chosen array must not be empty, since nextInt(0) throws.
		String thanks = thanksToChoose[random
		        .nextInt(thanksToChoose.length)];
		Toast.makeText(activity, thanks, Toast.LENGTH_LONG).show();
		dialog.cancel();
		Thread.yield();
		// A submitted rating clears the cancel streak counted by CancelCountListener.
		prefs.edit().putInt("feedback_cancel_count", 0).commit();
		if (this.activity.dreamUri != null) {
			database.setRating(this.activity.dreamUri, rating);
			// Uploading stays on unless the feedback_upload preference is set to false.
			if (prefs.getBoolean("feedback_upload", true)) {
				Intent intent = new Intent(this.activity, UploaderService.class);
				this.activity.startService(intent);
			}
		}
    }
}
