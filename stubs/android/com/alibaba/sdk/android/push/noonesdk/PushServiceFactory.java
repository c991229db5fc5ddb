// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push, not served by the
// registries this project reaches): a local push service without network. Registration gives a
// device id kept in the app's preferences; tags and the channel switch are kept there too, and
// every call reports success.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PushServiceFactory {
    private static LocalPushService service;

    private PushServiceFactory() {
    }

    public static synchronized void init(Context context) {
        service = new LocalPushService(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static synchronized CloudPushService getCloudPushService() {
        if (service == null) {
            throw new IllegalStateException("PushServiceFactory.init must be called first");
        }
        return service;
    }

    private static final class LocalPushService implements CloudPushService {
        private final SharedPreferences prefs;

        LocalPushService(Context context) {
            prefs = context.getSharedPreferences("alibaba_push_standin", Context.MODE_PRIVATE);
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            if (!prefs.contains("device_id")) {
                prefs.edit().putString("device_id", UUID.randomUUID().toString().replace("-", "")).apply();
            }
            callback.onSuccess(getDeviceId());
        }

        @Override
        public String getDeviceId() {
            return prefs.getString("device_id", null);
        }

        /**
         * This does nothing in the stub, unlike the Alibaba SDK, whose setLogLevel sets how much
         * the push service logs.
         */
        @Override
        public void setLogLevel(int level) {
        }

        @Override
        public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
            Set<String> all = new HashSet<>(prefs.getStringSet("tags", new HashSet<>()));
            all.addAll(Arrays.asList(tags));
            prefs.edit().putStringSet("tags", all).apply();
            if (callback != null) callback.onSuccess(null);
        }

        @Override
        public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
            Set<String> all = new HashSet<>(prefs.getStringSet("tags", new HashSet<>()));
            all.removeAll(Arrays.asList(tags));
            prefs.edit().putStringSet("tags", all).apply();
            if (callback != null) callback.onSuccess(null);
        }

        @Override
        public void turnOnPushChannel(CommonCallback callback) {
            prefs.edit().putBoolean("channel_on", true).apply();
            if (callback != null) callback.onSuccess(null);
        }

        @Override
        public void turnOffPushChannel(CommonCallback callback) {
            prefs.edit().putBoolean("channel_on", false).apply();
            if (callback != null) callback.onSuccess(null);
        }
    }
}
