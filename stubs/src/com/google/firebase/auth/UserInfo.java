// Stand-in for Firebase Auth's UserInfo: one sign-in provider of a user ("password" or "google.com").
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
