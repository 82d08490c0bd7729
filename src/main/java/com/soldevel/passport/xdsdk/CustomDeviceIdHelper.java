package com.soldevel.passport.xdsdk;

import android.content.Context;
import android.text.TextUtils;

import com.soldevel.passport.xdsdk.utils.SP;

import java.util.UUID;

public class CustomDeviceIdHelper {
    /** Saves the SDK's own install id once; setPost sends it with every request. */
    public static void saveCustomDeviceId(Context ctx) {
        if (TextUtils.isEmpty(SP.getString(ctx, Constants.CUSTOM_DEVICE_ID, ""))) {
            SP.putString(ctx, Constants.CUSTOM_DEVICE_ID, UUID.randomUUID().toString());
        }
    }
}
