/*
 * Drives a noise calibration in three message-driven phases that read and write a
 * CalibrateSensor's fields. Message 0 samples the current maxDelta and re-posts itself every 500
 * ms, keeping the peak in threshold, a running sum and a sample count, and updating the
 * sensitivity bar. Message 1 or 10 swaps dialog 0 for dialog 1, resets the measurement and
 * threshold, and schedules message 2 after 10 s. Message 2 or 20 averages the samples, rejects the
 * run when the peak is more than twice the mean, and otherwise saves it and marks the limit on the
 * bar.
 */
package com.weldanor.alarmclock;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.weldanor.alarmclock.view.LimitedProgressBar;

final class CalibrationHandler extends Handler {
	private CalibrateSensor calibrator;

	CalibrationHandler(final CalibrateSensor calibrateSensor) {
		calibrator = calibrateSensor;
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 0:
			if (calibrator.threshold < calibrator.maxDelta) {
				calibrator.threshold = calibrator.maxDelta;
			}
			calibrator.sum += calibrator.maxDelta;
			calibrator.sampleCount++;

			final int sensitivity = CalibrateSensor
					.toSensitivity(calibrator.maxDelta);
			calibrator.sensitivityBar.setProgress(sensitivity);
			CalibrateSensor.refreshGauge(calibrator);

			this.sendEmptyMessageDelayed(0, 500);
			break;
		case 1:
		case 10:

			calibrator.showDialog(1);

			calibrator.dismissDialog(0);
			CalibrateSensor.prepareMeasurement(calibrator);
			CalibrateSensor.resetMeasurement(calibrator);
			calibrator.threshold = 0.0f;

			this.sendEmptyMessageDelayed(2, 10000);
			break;

		case 2:
		case 20:
			calibrator.removeDialog(1);

			calibrator.sum /= calibrator.sampleCount;
			// Example: a threshold of 3.0 and a mean of 1.2 give a ratio of 2.5, which is above
			// 2.0, so calibration fails as too noisy.
			if (calibrator.threshold / calibrator.sum > 2.0f) {
				calibrator.showDialog(R.string.inaccurate_silence);
				GoogleAnalyticsTracker.getInstance().trackEvent(
						"Calibration", "Failed", "Noise",
						CalibrateSensor.toSensitivity(calibrator.threshold));
			} else {

				GoogleAnalyticsTracker.getInstance().trackEvent(
						"Calibration", "Passed", "Noise",
						CalibrateSensor.toSensitivity(calibrator.threshold));

				CalibrateSensor.saveCalibration(calibrator);

				((LimitedProgressBar) calibrator.sensitivityBar)
						.setLimit(CalibrateSensor
								.toSensitivity(calibrator.threshold));
				calibrator.sensitivityBar.invalidate();

				Toast.makeText(calibrator,
						"done: " + calibrator.sum + " "
								+ calibrator.threshold, Toast.LENGTH_LONG)
						.show();
			}
			break;
		default:
			super.handleMessage(msg);
		}

	}

}
