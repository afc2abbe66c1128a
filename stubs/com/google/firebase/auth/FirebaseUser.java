// Stand-in for Firebase Authentication's user (see FirebaseAuth). The ID token is derived from
// the uid, so the cloud stub can keep each account's data apart.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid, email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("stub-token-" + uid));
    }
}
