/*
 * Shows a list of comments in a RecyclerView, filling each row with the author's name, text and
 * like count, and lets the signed-in author delete their own comment. onBindViewHolder compares
 * the FirebaseAuth user id with the comment's userId to decide whether the delete control is
 * shown. A click runs deleteComment, which removes the document from the Firestore "comments"
 * collection first and only then drops the item from the list and redraws. The like helpers query
 * and update that same collection and switch between the two like icons through updateLikeUI.
 */
package com.star.dima.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.star.dima.Model.Comment;
import com.star.dima.R;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Held by reference, not copied, so the removal in deleteComment also shrinks the caller's
     * list.
     */
    private final List<Comment> commentList;
    private final Context context;
    private final FirebaseFirestore firestore;
    private final FirebaseAuth firebaseAuth;
    /**
     * Used only as the value of the "id" equality filter in hasUserLikedComment.
     */
    String id;

    public CommentAdapter(List<Comment> commentList, Context context,String id) {
        this.commentList = commentList;
        this.context = context;
        this.id = id;
        // Both services are fetched once per adapter, but getCurrentUser is read again on every
        // bind, so a sign-in change takes effect on the next bind.
        this.firestore = FirebaseFirestore.getInstance();
        this.firebaseAuth = FirebaseAuth.getInstance();
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        // position indexes commentList directly, so the list must only change together with a
        // notify call, or a bind can read the wrong item or run out of range.
        Comment comment = commentList.get(position);
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();

        // Rows are recycled, so the delete control is hidden again on every other row, including
        // every row when no user is signed in.
        if (currentUser != null) {
            if (currentUser.getUid().equals(comment.getUserId())) {
                holder.deletcoment.setVisibility(View.VISIBLE);
                // The listener captures this row's comment; the GONE branches leave any earlier
                // listener attached but hidden.
                holder.deletcoment.setOnClickListener(v -> deleteComment(comment));
            } else {
                holder.deletcoment.setVisibility(View.GONE);
            }
        } else {
            holder.deletcoment.setVisibility(View.GONE);
        }

        holder.fullname.setText(comment.getUserName());
        holder.content.setText(comment.getContent());
        // String.valueOf turns the count into text before it reaches setText.
        holder.likecomt.setText(String.valueOf(comment.getLikes()));
    }

    @Override
    public int getItemCount() {
        return commentList.size();
    }

    /**
     * Counts the current user as having liked when any comment document has userId equal to
     * currentUserId and id equal to the adapter's id field. The holder's icons are then set
     * through updateLikeUI, and a failed query only shows a toast.
     */
    private void hasUserLikedComment(String commentId, String currentUserId, CommentViewHolder holder) {
        firestore.collection("comments")
                .whereEqualTo("userId", currentUserId)
                .whereEqualTo("id", id)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    boolean isLikedByUser = !queryDocumentSnapshots.isEmpty();
                    updateLikeUI(holder, isLikedByUser);
                })
                .addOnFailureListener(e -> Toast.makeText(context, "Failed to check like status", Toast.LENGTH_SHORT).show());
    }

    /**
     * Writes the new count and the likedUsers change in one update call. The local Comment and the
     * icons change only after Firestore reports success, so a failure leaves both untouched. The
     * new count is built from the local value: 4 likes with isLiking true writes 5. A signed-in
     * user is required, since getCurrentUser() is dereferenced directly.
     */
    private void toggleLike(Comment comment, CommentViewHolder holder, boolean isLiking) {
        String userId = firebaseAuth.getCurrentUser().getUid();
        DocumentReference commentRef = firestore.collection("comments").document(comment.getId());

        int likeChange = isLiking ? 1 : -1;
        commentRef.update(
                "likes", comment.getLikes() + likeChange,
                "likedUsers", isLiking ? FieldValue.arrayUnion(userId) : FieldValue.arrayRemove(userId)
        ).addOnSuccessListener(aVoid -> {
            comment.setLikes(comment.getLikes() + likeChange);
            if (isLiking) {
                comment.getLikedUsers().add(userId);
                updateLikeUI(holder, true);
                Toast.makeText(context, "Liked!", Toast.LENGTH_SHORT).show();
            } else {
                comment.getLikedUsers().remove(userId);
                updateLikeUI(holder, false);
                Toast.makeText(context, "Unliked!", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(e -> Toast.makeText(context, isLiking ? "Failed to like!" : "Failed to unlike!", Toast.LENGTH_SHORT).show());
    }

    /**
     * Exactly one of the two icons is visible: liked shows unlikbtn and hides likeImage, not liked
     * does the reverse.
     */
    private void updateLikeUI(CommentViewHolder holder, boolean isLiked) {
        if (isLiked) {
            holder.likeImage.setVisibility(View.GONE);
            holder.unlikbtn.setVisibility(View.VISIBLE);
        } else {
            holder.likeImage.setVisibility(View.VISIBLE);
            holder.unlikbtn.setVisibility(View.GONE);
        }
    }

    /**
     * The list is changed only inside the success callback, so a failed delete leaves the row on
     * screen. notifyDataSetChanged redraws every row because the removed item's position is never
     * looked up.
     */
    private void deleteComment(Comment comment) {
        firestore.collection("comments").document(comment.getId())
                .delete()
                .addOnSuccessListener(aVoid -> {
                    commentList.remove(comment);
                    notifyDataSetChanged();
                    Toast.makeText(context, "Deleted!", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Toast.makeText(context, "Failed to delete!", Toast.LENGTH_SHORT).show());
    }

    /**
     * Looks up the row's views once per inflated view, so binding never repeats findViewById.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView fullname;
        TextView content;
        TextView likecomt;
        TextView deletcoment;
        ImageView likeImage;
        TextView unlikecomt;
        ImageView unlikbtn;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            fullname = itemView.findViewById(R.id.fullname);
            content = itemView.findViewById(R.id.content);
            likecomt = itemView.findViewById(R.id.likecomt);
            deletcoment = itemView.findViewById(R.id.deletcoment);
            // likeImage is bound to the view whose id is opensearch in comment_item.
            likeImage = itemView.findViewById(R.id.opensearch);
            unlikbtn = itemView.findViewById(R.id.unlikbtn);
            unlikecomt = itemView.findViewById(R.id.unlikecomt);
        }
    }
}
