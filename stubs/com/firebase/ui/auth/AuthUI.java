/*
 * Stand-in for FirebaseUI's AuthUI, which cannot load without Firebase. It only builds the
 * sign-in Intent; no sign-in screen stands behind it (FirebaseAuth.signIn plays that part).
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "providers";

    private static final AuthUI sInstance = new AuthUI();

    public static AuthUI getInstance() {
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> mProviders = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            mProviders.clear();
            for (IdpConfig config : providers) {
                mProviders.add(config.mProviderId);
            }
            return this;
        }

        /**
         * FirebaseUI's real builder aims its Intent at its own sign-in activity with its own
         * extras; this one carries only the action and the provider ids.
         */
        public Intent build() {
            return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_PROVIDERS, mProviders);
        }
    }

    public static class IdpConfig {
        final String mProviderId;

        IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }
    }
}
