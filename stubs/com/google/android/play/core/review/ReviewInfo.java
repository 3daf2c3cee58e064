// Stand-in for the Play in-app review library (com.google.android.play.core.review), which is not
// served: the review token. No store is here, so none is ever made.
package com.google.android.play.core.review;

public final class ReviewInfo {
    private ReviewInfo() {
    }
}
