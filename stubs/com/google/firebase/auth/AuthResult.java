// Stand-in for Firebase Auth (a sign-in service, not to be had here).
package com.google.firebase.auth;

public interface AuthResult {
}
