// Stand-in for the Play in-app review library: the factory role that RateAppHelper calls as
// b_2.a(activity) (names as the code writes them).
package com.google.android.play.core.review;

import android.content.Context;

public final class b_2 {
    public static a_2 a(Context context) {
        return new a_2();
    }
}
