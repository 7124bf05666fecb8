/*
 * Converts sp and dp to pixels with the context's display metrics and truncates the result; at
 * density 1.5, 15 dp gives 22.5 and so 22 px.
 */
package com.norvatix.snowjun.readviewlibrary.utils;

import android.content.Context;
import android.util.TypedValue;

public class ScreenUtils {

    public static int spToPx(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
