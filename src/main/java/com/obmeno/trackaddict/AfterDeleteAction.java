package com.obmeno.trackaddict;

class AfterDeleteAction implements Runnable {

	final DeleteClickListener listener;
	
	AfterDeleteAction(DeleteClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs after a delete attempt, whether or not it succeeded.
	 */
	public void run() {
		if (listener.videoOnly == true) {
			//just update our activity
			listener.activity.updateViews();
		} else {
			//clear file path so we don't just reload the activity,
			//  then finish to go back to previous activity
			listener.activity.filePath = null;
			listener.activity.finish();
		}
	}
}
