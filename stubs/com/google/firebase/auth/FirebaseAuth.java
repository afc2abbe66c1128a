// Stand-in for Firebase Authentication (not served here): email and password accounts kept in
// memory for this process. Only the members WelsaVel calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Map<String, String[]> accounts = new HashMap<>(); // email -> {uid, password}
    private FirebaseUser current;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() { return current; }

    public synchronized String getUid() { return current == null ? null : current.getUid(); }

    /**
     * Any password is accepted here, and errors arrive as plain Exception, while Firebase refuses
     * passwords under six characters and reports a taken email with
     * FirebaseAuthUserCollisionException.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase();
        if (accounts.containsKey(key)) return Tasks.forException(new Exception("The email address is already in use by another account."));
        accounts.put(key, new String[]{UUID.randomUUID().toString().replace("-", "").substring(0, 28), password});
        return signInWithEmailAndPassword(email, password);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase();
        String[] account = accounts.get(key);
        if (account == null) return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        if (!account[1].equals(password)) return Tasks.forException(new Exception("The password is invalid."));
        current = new FirebaseUser(account[0], key);
        return Tasks.forResult(new AuthResult() {});
    }

    public synchronized void signOut() { current = null; }
}
