/*
 * Stand-in for Firebase Dynamic Links: short links are made in memory under the given domain
 * prefix and remembered for the life of the process. getDynamicLink resolves an intent's data:
 * a remembered short link gives back its long link, any other link gives itself, no data gives
 * null.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Map<String, Uri> longLinks = new HashMap<>();
    private final Random random = new Random();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        Uri link = longLinks.get(data.toString());
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? link : data));
    }

    synchronized Uri shorten(String domainUriPrefix, Uri link) {
        String prefix = domainUriPrefix.endsWith("/") ? domainUriPrefix : domainUriPrefix + "/";
        String shortLink;
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            shortLink = prefix + code;
        } while (longLinks.containsKey(shortLink));
        longLinks.put(shortLink, link);
        return Uri.parse(shortLink);
    }
}
