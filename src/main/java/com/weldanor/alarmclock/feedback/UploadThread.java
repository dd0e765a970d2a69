/*
 * Runs one upload pass for UploaderService off the main thread after a 15-second pause. It
 * reschedules when the pass fails or background data is off, then clears the service's thread
 * field and stops the service.
 */
package com.weldanor.alarmclock.feedback;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

final class UploadThread extends Thread {
    private UploaderService service;
    private boolean backgroundDataAllowed;

    UploadThread(UploaderService service, String name, boolean backgroundDataAllowed) {
        super(name);
        this.service = service;
        this.backgroundDataAllowed = backgroundDataAllowed;
    }

    @Override
    public final void run() {
    	Log.v("KosAlarm", "Starting upload");
    	try {
	        Thread.sleep(DateUtils.SECOND_IN_MILLIS * 15);
        } catch (InterruptedException e) {
        	// The only interrupt shown comes from onDestroy, which clears uploadThread itself, so
        	// returning here leaves nothing to tidy.
        	return;
        }
    	GoogleAnalyticsTracker.getInstance().dispatch();
		// When background data is off nothing is sent, and the upload waits for the next run.
		if (backgroundDataAllowed) {
			RecordUploader uploader = new RecordUploader(service);
		    int cursorCount = uploader.openCursor();
		    if (cursorCount > 0) {
		    	int uploadCount = uploader.uploadRecords();
		    	if (uploadCount == -1) {
		    		UploaderService.scheduleUploads(service);
		    	}
		    } else {
		    	// uploadRecords closes the cursor itself, so only the empty case closes it here.
		    	uploader.closeCursor();
		    }
		} else {
			UploaderService.scheduleUploads(service);
		}
		Log.v("KosAlarm", "Upload finished");
		service.uploadThread = null;
		service.stopSelf();
    }
}
