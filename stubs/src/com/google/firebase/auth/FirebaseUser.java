// Stand-in for Firebase Auth's FirebaseUser: one account of the in-memory Auth stand-in (Parcelable).
package com.google.firebase.auth;

import android.net.Uri;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Firebase, no call here reaches a server: the update methods change this object's fields
 * under the lock of the FirebaseAuth instance, and each task comes from FirebaseAuth.answer or
 * FirebaseAuth.fail.
 */
public class FirebaseUser implements Parcelable {
    final String uid;
    String email;
    String displayName;
    /** Null for an account that only signs in with Google. */
    String password;
    final List<String> providers = new ArrayList<>();
    /** The account's state; verifiedSeen is what this signed-in user last read (reload() reads it again). */
    boolean verified;
    boolean verifiedSeen;
    boolean verificationSent;
    int tokenNumber;

    FirebaseUser(String uid, String email, String displayName, boolean verified) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.verified = verified;
        this.verifiedSeen = verified;
    }

    private static FirebaseAuth auth() {
        return FirebaseAuth.getInstance();
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return verifiedSeen;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (String provider : providers) {
            data.add(() -> provider);
        }
        return data;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Unlike Firebase, whose ID tokens are signed JWTs, this token is plain colon-joined text,
        // and tokenNumber grows only on a forced refresh.
        String token;
        synchronized (auth()) {
            if (forceRefresh) {
                tokenNumber++;
            }
            // Like a real ID token, it carries the account's email and name as claims.
            token = uid + ":" + tokenNumber + ":" + Uri.encode(email) + ":" + Uri.encode(displayName);
        }
        if (forceRefresh && auth().getCurrentUser() == this) {
            auth().notifyIdTokenListeners();
        }
        return FirebaseAuth.answer(new GetTokenResult(token));
    }

    public Task<Void> reload() {
        synchronized (auth()) {
            verifiedSeen = verified;
        }
        return FirebaseAuth.answer(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        try {
            if (auth().credentialAccount(credential, false) != this) {
                throw new FirebaseAuthInvalidUserException("The credential belongs to another user");
            }
        } catch (FirebaseAuthException e) {
            return FirebaseAuth.fail(e);
        }
        return FirebaseAuth.answer(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        try {
            auth().changeEmail(this, newEmail);
        } catch (FirebaseAuthException e) {
            return FirebaseAuth.fail(e);
        }
        return FirebaseAuth.answer(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        try {
            FirebaseAuth.checkPassword(newPassword);
        } catch (FirebaseAuthException e) {
            return FirebaseAuth.fail(e);
        }
        synchronized (auth()) {
            password = newPassword;
            if (!providers.contains("password")) {
                providers.add("password");
            }
        }
        return FirebaseAuth.answer(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (auth()) {
            // Unlike Firebase, which leaves the name alone when the request never set one, this
            // always copies it, so a request built without setDisplayName clears the name.
            displayName = request.displayName;
        }
        return FirebaseAuth.answer(null);
    }

    public Task<Void> sendEmailVerification(ActionCodeSettings settings) {
        synchronized (auth()) {
            verificationSent = true;
        }
        Log.i("FirebaseAuth", "Verification mail sent to " + email + ", continue URL " + settings.url);
        return FirebaseAuth.answer(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(email);
        dest.writeString(displayName);
        dest.writeStringList(providers);
        dest.writeInt(verifiedSeen ? 1 : 0);
    }

    public static final Creator<FirebaseUser> CREATOR = new Creator<FirebaseUser>() {
        @Override
        public FirebaseUser createFromParcel(Parcel in) {
            String uid = in.readString();
            String email = in.readString();
            String displayName = in.readString();
            List<String> providers = in.createStringArrayList();
            boolean verified = in.readInt() != 0;
            // Within this process the account is known, and the parcel brings back the same user.
            FirebaseUser known = FirebaseAuth.getInstance().userWithUid(uid);
            if (known != null) {
                return known;
            }
            FirebaseUser user = new FirebaseUser(uid, email, displayName, verified);
            user.providers.addAll(providers);
            return user;
        }

        @Override
        public FirebaseUser[] newArray(int size) {
            return new FirebaseUser[size];
        }
    };
}
