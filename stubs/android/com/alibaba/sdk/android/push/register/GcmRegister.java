// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push, not served by the
// registries this project reaches): the FCM auxiliary channel; nothing is registered.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class GcmRegister {
    private GcmRegister() {
    }

    public static boolean register(Context context, String sendId, String applicationId, String projectId, String apiKey) {
        return false;
    }
}
