/*
 * Binds a caller's Pack list to a RecyclerView and takes each entry's view type from its layout
 * value. Type 2 gets a bare spacer holder that binding skips. Any other type gets the pack item:
 * Glide loads its cover, and a click starts PackActivity with the pack's id, title and image. The
 * list is kept by reference, not copied, so getItemCount and binding read whatever the caller's
 * list holds at the time.
 */
package com.quamevo.litwallz.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Pack;
import com.quamevo.litwallz.ui.activities.PackActivity;

import java.util.List;

/**
 * The packs: each shows its cover and title and opens PackActivity. A layout 2 entry (the one the
 * packs row puts ahead of the packs) is an empty space that leaves the row's cover in view.
 */
public class BrandListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Pack> packs;
    private Activity activity;

    public BrandListAdapter(List<Pack> packs, Activity activity) {
        this.packs = packs;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any value other than 2, for example 0 or 1, falls through in onCreateViewHolder to the
        // pack item.
        return packs.get(position).getLayout();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 2) {
            return new SpaceViewHolder(inflater.inflate(R.layout.item_pack_space, parent, false));
        }
        View view = inflater.inflate(R.layout.item_pack, parent, false);
        // A grid (PacksActivity) gives each pack its whole cell; the packs row keeps the item width.
        if (((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager) {
            // The width is set before the view is attached, so the first measure already uses the
            // full cell. Inflating with the parent is what gives the view LayoutParams to change.
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return new PackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Spacer rows have no fields to fill, and returning here keeps the cast below from failing
        // on a SpaceViewHolder.
        if (!(holder instanceof PackViewHolder)) {
            return;
        }
        PackViewHolder viewHolder = (PackViewHolder) holder;
        final Pack pack = packs.get(position);
        viewHolder.titleView.setText(pack.getTitle());
        // DiskCacheStrategy.NONE makes Glide skip its disk cache, so a cover not held in memory is
        // fetched again. The placeholder shows until it arrives.
        Glide.with(activity).load(pack.getImage()).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.placeholder).into(viewHolder.coverView);
        // The listener is set anew on each bind and captures this position's pack, so a recycled
        // view opens the pack it now shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PackActivity.class);
                intent.putExtra("id", pack.getId());
                intent.putExtra("title", pack.getTitle());
                intent.putExtra("image", pack.getImage());
                activity.startActivity(intent);
                // Called right after startActivity so the enter and exit animations replace the
                // default transition.
                activity.overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
    }

    public static class PackViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView coverView;

        public PackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_view_item_pack_title);
            coverView = itemView.findViewById(R.id.image_view_item_pack_cover);
        }
    }

    public static class SpaceViewHolder extends RecyclerView.ViewHolder {
        public SpaceViewHolder(View itemView) {
            super(itemView);
        }
    }
}
