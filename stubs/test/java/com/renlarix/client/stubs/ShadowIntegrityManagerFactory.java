/*
 * Tokens here are readable strings made in the process, whereas Play's are encrypted and signed.
 */
package com.renlarix.client.stubs;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play's integrity service (the Play Store app, missing under Robolectric): a shadow of
 * IntegrityManagerFactory.createStandard whose manager prepares numbered token providers. A provider
 * issues the token "project.provider.requestHash", computed from the prepare request and the token
 * request. expireProviders() stands for the service dropping every provider prepared so far: their
 * requests then fail.
 */
@Implements(IntegrityManagerFactory.class)
public class ShadowIntegrityManagerFactory {
    private static final AtomicInteger PREPARED = new AtomicInteger();
    private static volatile int expired;

    public static void expireProviders() {
        expired = PREPARED.get();
    }

    @Implementation
    protected static StandardIntegrityManager createStandard(Context context) {
        return prepare -> {
            long project = prepare.b();
            int provider = PREPARED.incrementAndGet();
            return Tasks.forResult(request -> {
                if (provider <= expired) {
                    // Play instead fails with a StandardIntegrityException whose code is
                    // INTEGRITY_TOKEN_PROVIDER_INVALID.
                    return Tasks.forException(new IllegalStateException("Integrity token provider expired"));
                }
                String token = project + "." + provider + "." + request.requestHash();
                return Tasks.forResult(new StandardIntegrityToken() {
                    @Override public String token() { return token; }
                    @Override public Task<Integer> showDialog(Activity activity, int type) { return Tasks.forResult(0); }
                });
            });
        };
    }
}
