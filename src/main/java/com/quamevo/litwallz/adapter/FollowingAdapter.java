/*
 * Lists followed users, each a Collection, with avatar, thumbnail and label loaded by Glide. On
 * bind, the user's image and thumbnail URLs are used when an image is present, and the bundled
 * profile drawable is used otherwise. Tapping the avatar opens UserActivity with the user's id,
 * image and name as extras.
 */
package com.quamevo.litwallz.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Collection;
import com.quamevo.litwallz.ui.activities.UserActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FollowingAdapter extends RecyclerView.Adapter<FollowingAdapter.FollowingViewHolder> {
    /**
     * Held by reference, not copied.
     */
    private List<Collection> users;
    private Activity activity;
    public FollowingAdapter(List<Collection> users, Activity activity) {

        this.users = users;
        this.activity = activity;
    }

    @Override
    public FollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout_ attributes on the XML root are not applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_following, null);
        return new FollowingViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    @Override
    public void onBindViewHolder(FollowingViewHolder holder, final int position) {

        RequestBuilder<Drawable> thumbRequest;
        // An empty image string switches both avatar and thumbnail to the profile drawable;
        // getImage must not return null.
        if(!users.get(position).getImage().isEmpty()){
            Glide.with(activity).load(users.get(position).getImage()).placeholder(R.drawable.profile).error(R.drawable.profile).into(holder.avatarView);
            // The thumbnail URL is used only when an image is present; placeholder and error are
            // added below for both branches.
            thumbRequest = Glide.with(activity).load(users.get(position).getThumbnail());
        }else{
            Glide.with(activity).load(R.drawable.profile).placeholder(R.drawable.profile).error(R.drawable.profile).into(holder.avatarView);
            thumbRequest = Glide.with(activity).load(R.drawable.profile);
        }

        // The profile drawable shows while loading and on failure.
        thumbRequest.placeholder(R.drawable.profile).error(R.drawable.profile).into(holder.thumbView);

        // The label is shown, while the name is what goes to UserActivity.
        holder.nameView.setText(users.get(position).getLabel());

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time, so the tap reads whichever user is at that
                // index when it is clicked.
                Intent intent = new Intent(activity.getApplicationContext(), UserActivity.class);
                intent.putExtra("id", users.get(position).getId());
                intent.putExtra("image", users.get(position).getImage());
                intent.putExtra("name", users.get(position).getName());
                activity.startActivity(intent);
                // Plays the enter and exit animations for the screen change.
                activity.overridePendingTransition(R.anim.enter, R.anim.exit);

            }
        });

    }


    public class FollowingViewHolder extends RecyclerView.ViewHolder{
        private final ImageView thumbView;
        private final CircleImageView avatarView;
        private final TextView nameView;
        public FollowingViewHolder(View itemView) {
            super(itemView);

            this.thumbView = (ImageView) itemView.findViewById(R.id.image_view_item_subscribe_thum);
            this.avatarView = (CircleImageView) itemView.findViewById(R.id.image_view_follow_iten);
            this.nameView = (TextView) itemView.findViewById(R.id.text_view_follow_itme_label);
        }
    }
}
