/*
 * Click listener of a Home post's like button. It holds a HomeActivity, the post's id, its owner's
 * id, the button and the like count's TextView. On each click it passes them, together with the
 * clicked view, to HomeActivity's togglePostLike method.
 */
package com.lanvarex.bondi;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class PostLikeClickListener implements View.OnClickListener {
    public final HomeActivity homeActivity;
    public final String postId;
    public final String ownerId;
    public final Button likeButton;
    public final TextView likeCountText;

    /**
     * Stores the arguments as given; the fields are final, so every click forwards the same
     * values.
     */
    public PostLikeClickListener(HomeActivity homeActivity, String postId, String ownerId, Button likeButton, TextView likeCountText) {
        this.homeActivity = homeActivity;
        this.postId = postId;
        this.ownerId = ownerId;
        this.likeButton = likeButton;
        this.likeCountText = likeCountText;
    }

    @Override
    public final void onClick(View view) {
        this.homeActivity.togglePostLike(this.postId, this.ownerId, this.likeButton, this.likeCountText, view);
    }
}
