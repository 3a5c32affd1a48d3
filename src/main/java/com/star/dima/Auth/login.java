/*
 * Shows the sign-in layout and signs in to Firebase anonymously when the signin view is tapped.
 * Success closes the screen, and failure shows a short toast and leaves it open.
 */
package com.star.dima.Auth;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.star.dima.R;

/**
 * Sign-in screen that every "login first" path opens; it closes once the user is signed in.
 */
public class login extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.signin).setOnClickListener(v ->
                FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(this, task -> {
                    // The listener is tied to this activity, so it is dropped if the activity
                    // stops before the task completes.
                    if (task.isSuccessful()) {
                        finish();
                    } else {
                        Toast.makeText(this, "فشل تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    }
                }));
    }
}
