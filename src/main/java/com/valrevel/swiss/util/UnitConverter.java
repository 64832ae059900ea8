/*
 * Converts pixels to SP; for example, 42px at a scaled density of 2.0 gives 21.
 */
package com.valrevel.swiss.util;

import android.content.Context;

public class UnitConverter {
    public static float pxToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
