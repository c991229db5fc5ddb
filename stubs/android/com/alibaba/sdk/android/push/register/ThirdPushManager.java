// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push, not served by the
// registries this project reaches): a message that came through a third-party channel (FCM) is
// broadcast inside the app to its MessageReceiver, with the JSON fields title, summary (or
// content) and extras.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.MessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class ThirdPushManager {
    private ThirdPushManager() {
    }

    public enum ThirdPushReportKeyword {
        FCM("fcm");

        private final String keyword;

        ThirdPushReportKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getThirdMsgKeyword() {
            return keyword;
        }
    }

    public static void onPushMsg(Context context, String keyword, String message) {
        try {
            JSONObject json = new JSONObject(message);
            Bundle extras = new Bundle();
            JSONObject extraJson = json.optJSONObject("extras");
            if (extraJson != null) {
                for (Iterator<String> keys = extraJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.putString(key, extraJson.optString(key));
                }
            }
            Intent intent = new Intent(MessageReceiver.ACTION).setPackage(context.getPackageName());
            intent.putExtra("title", json.optString("title"));
            intent.putExtra("summary", json.optString("summary", json.optString("content")));
            intent.putExtra("extras", extras);
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            // Not a message of the push service: dropped.
        }
    }
}
