/*
 * Profile payload serialised by Gson under the annotated JSON keys and sent to the backend by
 * AuthRepository when profiles or emails change. The builder starts from an all-null profile, so
 * only fields set through it are non-null and type stays 1. equals and hashCode both cover all six
 * fields, and a null field matches only null.
 */
package com.cyteria.home.companion.account;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserProfile implements Serializable {

    @SerializedName("uid")
    public String uid;

    /**
     * Every instance holds 1 here, because no constructor or setter changes it.
     */
    @SerializedName("type")
    private int type = 1;

    @SerializedName("email")
    private String email;

    @SerializedName("name")
    private String name;

    @SerializedName("phoneNumber")
    private String phoneNumber;

    /**
     * The uid is left null and type keeps its default.
     */
    public UserProfile(String email, String name, String phoneNumber, String pushToken) {
        this.email = email;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.pushToken = pushToken;
    }

    @SerializedName("pushToken")
    public String pushToken;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfile profile = (UserProfile) o;

        return type == profile.type &&
                (email != null ? email.equals(profile.email) : profile.email == null) &&
                (name != null ? name.equals(profile.name) : profile.name == null) &&
                (phoneNumber != null ? phoneNumber.equals(profile.phoneNumber) : profile.phoneNumber == null) &&
                (pushToken != null ? pushToken.equals(profile.pushToken) : profile.pushToken == null) &&
                (uid != null ? uid.equals(profile.uid) : profile.uid == null);

    }

    @Override
    public int hashCode() {
        // Folds the same six fields that equals compares with the usual factor 31, so equal
        // profiles always hash alike.
        int result = type;
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        result = 31 * result + (pushToken != null ? pushToken.hashCode() : 0);
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        return result;
    }

    public static class UserProfileBuilder {
        /**
         * build returns this same instance each time, so a with call made after build changes a
         * profile that was already returned.
         */
        private final UserProfile profile = new UserProfile(null, null, null, null);


        public UserProfileBuilder withEmail(String email) {
            profile.setEmail(email);
            return this;
        }

        public UserProfile build() {
            return profile;
        }

        public UserProfileBuilder withPushToken(String pushToken) {
            profile.setPushToken(pushToken);
            return this;
        }
    }
}
