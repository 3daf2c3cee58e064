/*
 * Handles the buttons of the delete confirmation dialog built in FileActivity. The positive button
 * asks the application to remove the session's recording files, either all of them or only the
 * video as videoOnly says, and then runs AfterDeleteAction. The negative button only cancels the
 * dialog.
 */
package com.obmeno.trackaddict;

import android.content.DialogInterface;

import app.hpt.AppUtils;

class DeleteClickListener implements DialogInterface.OnClickListener {

	final FileActivity activity;
	final boolean videoOnly;

	DeleteClickListener(FileActivity activity, final boolean isVideoOnly) {
		this.activity = activity;
		this.videoOnly = isVideoOnly;
	}
	
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
        case DialogInterface.BUTTON_POSITIVE:
        	//delete files
	    	OurApp app = (OurApp)activity.getApplicationContext();
			final boolean success = app.validateRecordingFiles(activity.filePath, videoOnly);
        	dialog.dismiss();
        	Runnable runnable = new AfterDeleteAction(this);
        	// When deletion fails, the follow-up still runs, but only after the error message is
        	// dismissed.
        	if (success == false) {
	        	AppUtils.showMessageThen(activity, 
	        			"Unable to delete file! The system might not be giving us write permission on this storage space.", 
	        			runnable);
        	} else {
        		runnable.run();
        	}
        	break;

        case DialogInterface.BUTTON_NEGATIVE:
            dialog.cancel();
        	break;
        }
    }
}
