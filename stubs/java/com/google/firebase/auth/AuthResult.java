// Stand-in for Firebase Authentication's sign-in result (see FirebaseAuth in this package); the app
// only checks that the sign-in task succeeded, so it carries nothing.
package com.google.firebase.auth;

/**
 * Firebase's AuthResult is an interface with getUser.
 */
public class AuthResult {
}
