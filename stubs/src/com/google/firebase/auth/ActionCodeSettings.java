// Stand-in for Firebase Auth's ActionCodeSettings: where the link of a verification or reset mail leads.
package com.google.firebase.auth;

public class ActionCodeSettings {
    final String url;
    final String androidPackageName;

    private ActionCodeSettings(String url, String androidPackageName) {
        this.url = url;
        this.androidPackageName = androidPackageName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String url;
        private String androidPackageName;

        /**
         * The install flag and the minimum version are dropped here, though Firebase Auth passes
         * both with the link it mails.
         */
        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            this.androidPackageName = packageName;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings(url, androidPackageName);
        }
    }
}
