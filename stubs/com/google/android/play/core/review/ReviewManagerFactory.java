// Stand-in for the Play in-app review library: the factory that RateAppHelper calls as
// ReviewManagerFactory.create(activity).
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
