package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the ad service's advertising id: a random UUID made once. A test may set it to null,
 * as when ad tracking is off.
 */
public class AdvertisingIdClient {

    private static String id = UUID.randomUUID().toString();

    public static void setId(String newId) {
        id = newId;
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(id);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
