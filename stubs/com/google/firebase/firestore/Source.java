// Stand-in for Cloud Firestore's read source (see FirebaseFirestore); every read is local here.
package com.google.firebase.firestore;

public enum Source { DEFAULT, SERVER, CACHE }
