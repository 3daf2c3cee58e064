// Stand-in for the Play in-app review library: the review manager that RateAppHelper uses
// (requestReviewFlow asks for a review token, launchReviewFlow shows the prompt).
// No store is here: the request completes unsuccessfully, so the app takes its own fallback.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public final class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>();
    }

    public void launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
    }
}
