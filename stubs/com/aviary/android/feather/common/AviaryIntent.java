package com.aviary.android.feather.common;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the photo editor SDK's content service start: returns the explicit intent for its
 * service, which nothing here answers.
 */
public class AviaryIntent {

    public static Intent createCdsInitIntent(Context context, String apiKey, String billingKey) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.aviary.android.feather.cds.AviaryCdsService");
        intent.putExtra("apiKey", apiKey);
        return intent;
    }
}
