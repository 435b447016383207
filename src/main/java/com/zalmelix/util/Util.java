/*
 * Converts between dp and pixels using a cached screen density, and colors four icon stripes from
 * a semicolon-separated color string.
 */
package com.zalmelix.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.zalmelix.R;

public class Util {

    /**
     * -1 marks an unset scale; the first context's density is then reused for every later call.
     */
    private static float DIP_SCALE = -1;

    public static int dpToPx(int dp, Context context) {
        if (DIP_SCALE == -1) {
            DIP_SCALE = context.getResources().getDisplayMetrics().density;
        }
        // Adding 0.5 before truncating rounds to the nearest integer: 10 dp at density 2.75 gives
        // 27.5 + 0.5, so 28 px, and 28 px converts back to 10 dp.
        return (int) (dp * DIP_SCALE + 0.5f);
    }

    public static int pxToDp(int px, Context context) {
        if (DIP_SCALE == -1) {
            DIP_SCALE = context.getResources().getDisplayMetrics().density;
        }
        return (int) (px / DIP_SCALE + 0.5f);
    }

    public static void colorizeIcon(View view, String colorsString) {
        if (!TextUtils.isEmpty(colorsString)) {
            // Needs at least four hex parts without #, such as ff0000;00ff00;0000ff;ffffff; fewer
            // parts throw ArrayIndexOutOfBoundsException.
            String[] cl = colorsString.split(";");
            view.findViewById(R.id.icon_stripe1).setBackgroundColor(Color.parseColor("#" + cl[0]));
            view.findViewById(R.id.icon_stripe2).setBackgroundColor(Color.parseColor("#" + cl[1]));
            view.findViewById(R.id.icon_stripe3).setBackgroundColor(Color.parseColor("#" + cl[2]));
            view.findViewById(R.id.icon_stripe4).setBackgroundColor(Color.parseColor("#" + cl[3]));
        }
    }
}
