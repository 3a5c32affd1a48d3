/*
 * Shows and posts comments for one item, identified by the URL passed in the "link" extra.
 * onCreate wires the views, then setupRecyclerView queries the Firestore "comments" collection for
 * documents whose "id" field equals that URL's path and fills the list behind the adapter. Sending
 * needs non-empty text and a signed-in user, or else the login screen is opened instead. After a
 * successful write the whole list is reloaded from Firestore rather than patched locally.
 */
package com.star.dima.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.star.dima.Adapter.CommentAdapter;
import com.star.dima.Auth.login;
import com.star.dima.Model.Comment;
import com.star.dima.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Commentspage extends AppCompatActivity {
    FirebaseFirestore firestore;
    FirebaseAuth firebaseAuth;
    RecyclerView recentepisod_rv;
    ProgressBar progressm;
    /**
     * Handed to the adapter; cleared and refilled from Firestore on every load.
     */
    List<Comment> comments;
    CommentAdapter adapter;
    /**
     * Full URL from the intent. Only its path is used as the comment key, so URLs that differ only
     * in host or query string share the same comments.
     */
    String id;
    TextInputLayout textinputacc;
    TextInputEditText sendcomentedit;
    ImageView opensearch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentspage);
        firebaseAuth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        comments = new ArrayList<>();
        progressm = findViewById(R.id.progressm);
        recentepisod_rv = findViewById(R.id.recentepisod_rv);
        textinputacc = findViewById(R.id.textinputacc);
        sendcomentedit = findViewById(R.id.sendcomentedit);
        opensearch = findViewById(R.id.opensearch);
        opensearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must be read before setupRecyclerView, which parses it as a URL. A missing or malformed
        // extra makes the URL constructor throw, and that is rethrown as a RuntimeException.
        id = getIntent().getStringExtra("link");
        setupRecyclerView();
        // The text field's end icon acts as the send button.
        textinputacc.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty text only shows a snackbar; whitespace-only text is not empty and is sent
                // as is.
                if (!sendcomentedit.getText().toString().isEmpty()) {

                    if (firebaseAuth.getCurrentUser() != null) {
                        SendCommenttoFirebaseCloud(sendcomentedit.getText().toString(), id, firebaseAuth.getCurrentUser());
                    } else {
                        // Without a signed-in user the draft is discarded and the keyboard hidden
                        // before the login screen starts, so the text is not kept for later.
                        sendcomentedit.getText().clear();
                        sendcomentedit.clearFocus();
                        InputMethodManager in = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(sendcomentedit.getWindowToken(), 0);
                        Snackbar.make(view, "سجل الدخول أولا", Snackbar.LENGTH_SHORT).show();
                        startActivity(new Intent(Commentspage.this, login.class));
                    }
                } else {
                    Snackbar.make(view, "الخانة فارغة", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs on open and again after each successful post. It clears the list, builds a new adapter
     * over it, and fills the list when the query returns. The layout manager and adapter are
     * attached only in the non-empty branch, so an empty result shows just a toast.
     */
    private void setupRecyclerView() {
        comments.clear();
        URL url = null;
        try {
            url = new URL(id);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        String path = url.getPath();
        // The adapter receives the full URL, while the query below uses only the path.
        adapter = new CommentAdapter(comments, this,id);



        // Comments are stored by the path of the item's URL, newest first
        Query query = firestore.collection("comments").whereEqualTo("id", path).orderBy("timestamp", Query.Direction.DESCENDING);

        // Firestore needs a composite index for an equality filter on "id" combined with ordering
        // on "timestamp"; without it the query fails and ends in the failure listener.
        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            if (!queryDocumentSnapshots.isEmpty()) {
                for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                    String documentId = documentSnapshot.getId();
                    // The document id is not one of the stored fields, so it is set on the Comment
                    // separately.
                    Comment comment = documentSnapshot.toObject(Comment.class);
                    comment.setId(documentId);
                    comments.add(comment);
                }
                recentepisod_rv.setLayoutManager(new LinearLayoutManager(this));
                recentepisod_rv.setAdapter(adapter);
                progressm.setVisibility(View.GONE);


            } else {
                progressm.setVisibility(View.GONE);

                Toast.makeText(this, "No comments found", Toast.LENGTH_SHORT).show();

            }
        }).addOnFailureListener(e -> {
            progressm.setVisibility(View.GONE);
            // The error message is appended directly after the text with no separator.
            Toast.makeText(this, "Failed to load comments"+e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d("ss", "setupRecyclerView: "+e.getMessage());

        });
    }

    /**
     * The user's uid and display name are both stored with the comment.
     */
    private void SendCommenttoFirebaseCloud(String comment, String id, FirebaseUser user) {
        // Parses the URL the same way as setupRecyclerView so the stored "id" matches the key the
        // load query filters on.
        URL url = null;
        try {
            url = new URL(id);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        String path = url.getPath();

        // "likes" starts at 0 and "likedUsers" empty. "timestamp" is the device clock in
        // milliseconds, which is what the load query sorts on, newest first.
        Map<String, Object> commentMap = new HashMap<>();
        commentMap.put("content", comment);
        commentMap.put("userId", user.getUid());
        commentMap.put("id", path);
        // FirebaseUser.getDisplayName can return null for accounts without a name, in which case a
        // null userName is stored.
        commentMap.put("userName", user.getDisplayName());
        commentMap.put("timestamp", System.currentTimeMillis());
        commentMap.put("likes", 0);
        commentMap.put("likedUsers", new ArrayList<String>());
        // Add the comment to the Firestore "comments" collection
        firestore.collection("comments")
                .add(commentMap)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // Reloading from Firestore puts the new comment in its timestamp position
                        // among the others.
                        setupRecyclerView();
                        sendcomentedit.getText().clear();
                        sendcomentedit.clearFocus();
                        InputMethodManager in = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                        in.hideSoftInputFromWindow(sendcomentedit.getWindowToken(), 0);

                        // Successfully added the comment to Firebase
                        Snackbar.make(findViewById(android.R.id.content), "تم إضافة التعليق بنجاح", Snackbar.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // On failure the text stays in the field, so the user can send it again.
                        Snackbar.make(findViewById(android.R.id.content), "فشل في إضافة التعليق", Snackbar.LENGTH_SHORT).show();
                    }
                });
    }
}
