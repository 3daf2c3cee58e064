// Stand-in for the Play in-app review library: the review manager role that RateAppHelper uses
// (b() asks for a review token, a(activity, token) shows the prompt; names as the code writes them).
// No store is here: the request completes unsuccessfully, so the app takes its own fallback.
package com.google.android.play.core.review;

import android.app.Activity;

import c.b.a.a.a.f.e_2;

public final class a_2 {
    public e_2<ReviewInfo> b() {
        return new e_2<>();
    }

    public void a(Activity activity, ReviewInfo reviewInfo) {
    }
}
