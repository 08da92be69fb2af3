/*
 * Drives every list screen from one Wallpaper list in which some entries stand for whole rows
 * instead of pictures. getItemViewType reads each entry's display mode, and onCreateViewHolder
 * picks one of three layouts from it. onBindViewHolder then fills a picture cell, loads a banner,
 * or gives a row a fresh horizontal inner adapter over the slides, users, categories or tags list.
 * Those side lists come only through the constructors, and the inner adapters read them through
 * the outer fields. Clicks open the video or picture screen, a slide's category, or a search for a
 * tag.
 */
package com.quamevo.litwallz.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.ads.admob.GoogleBannerAd;
import com.quamevo.litwallz.ads.facebook.FacebookBannerAd;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.model.Collection;
import com.quamevo.litwallz.model.Pack;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Tag;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.activities.CategoryActivity;
import com.quamevo.litwallz.ui.activities.SearchActivity;
import com.quamevo.litwallz.ui.activities.VideoActivity;
import com.quamevo.litwallz.ui.activities.WallActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of every list screen. Each item's view type is its displayMode: 1 a wallpaper, 2 the
 * slides row, 3 the followed users row, 4 an ad row, 5 the categories row, 6 the tags row and 7
 * the found users row. The screens widen the rows with their own span lookups.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Sets the item count and every view type, so a row appears only where the screen put an entry
     * with that display mode.
     */
    private List<Wallpaper> wallpapers;
    /**
     * The side lists start empty, so a constructor that does not set one gives its rows no items
     * instead of a NullPointerException. A null passed in as an argument still replaces this
     * default.
     */
    private List<Slide> slides = new ArrayList<>();
    private List<Category> categories = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();
    private List<Collection> users = new ArrayList<>();
    private Activity activity;
    /**
     * True on the favorites screens: the wallpapers are the saved copies and each cell shows the
     * favorite mark.
     */
    private boolean favorites;

    /** The home grid. No row shows the packs. */
    public WallpaperAdapter(List<Wallpaper> wallpapers, List<Slide> slides, List<Category> categories, List<Pack> packs, Activity activity) {
        // tags and users keep their empty defaults here, so a type 6, 3 or 7 entry would give an
        // empty row.
        this.wallpapers = wallpapers;
        this.slides = slides;
        this.categories = categories;
        this.activity = activity;
    }

    public WallpaperAdapter(List<Wallpaper> wallpapers, List<Slide> slides, Activity activity, boolean favorites) {
        this.wallpapers = wallpapers;
        this.slides = slides;
        this.activity = activity;
        // categories, tags and users stay empty with this constructor.
        this.favorites = favorites;
    }

    public WallpaperAdapter(List<Wallpaper> wallpapers, List<Slide> slides, Activity activity, boolean favorites, List<Collection> users) {
        this(wallpapers, slides, activity, favorites);
        // The same users list serves both the followed row (3) and the found row (7).
        this.users = users;
    }

    public WallpaperAdapter(List<Wallpaper> wallpapers, List<Tag> tags, Activity activity) {
        this.wallpapers = wallpapers;
        this.tags = tags;
        // slides stays empty and favorites stays false here.
        this.activity = activity;
    }

    public void refresh() {
        // Rebinds every item. Because binding a row builds a new inner adapter, each row then
        // reads the side lists afresh.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Values outside 2 to 7, such as 0 or 1, reach the default branch of both switches and
        // become picture cells.
        return wallpapers.get(position).getDisplayMode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Five row kinds share item_row; what each one shows comes only from the inner adapter
        // chosen in onBindViewHolder.
        switch (viewType) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                return new RowViewHolder(inflater.inflate(R.layout.item_row, parent, false));
            case 4:
                return new AdViewHolder(inflater.inflate(R.layout.item_ad, parent, false));
            default:
                return new WallpaperViewHolder(inflater.inflate(R.layout.item_wallpaper, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Switching on the same type that chose the holder keeps each cast below matched to the
        // holder's class.
        switch (getItemViewType(position)) {
            case 2:
                // A new adapter and layout manager on each bind let a recycled row view drop
                // whatever row it showed before.
                bindRow((RowViewHolder) holder, new SlideAdapter());
                break;
            case 3:
            case 7:
                bindRow((RowViewHolder) holder, new FollowingAdapter(users, activity));
                break;
            case 5:
                bindRow((RowViewHolder) holder, new MiniCategoryAdapter(categories, activity));
                break;
            case 6:
                bindRow((RowViewHolder) holder, new TagAdapter());
                break;
            case 4: {
                AdViewHolder viewHolder = (AdViewHolder) holder;
                // Subscribers get an empty row; otherwise the chosen network's banner, loaded once
                // per row view.
                if (new AppPreferences(activity).getStatus("SUBSCRIBED").equals("TRUE")) {
                    viewHolder.container.removeAllViews();
                } else if (viewHolder.container.getChildCount() == 0) {
                    // With AdProvider.NULL neither branch runs and the container stays empty. The
                    // AdMob object adds its view in its own constructor. The Facebook banner is
                    // detached from any old parent before it is added here.
                    if (App.adProvider == AdProvider.ADMOB) {
                        new GoogleBannerAd(activity, viewHolder.container);
                    } else if (App.adProvider == AdProvider.FACEBOOK) {
                        viewHolder.container.addView(new FacebookBannerAd(activity).detachAdView());
                    }
                }
                break;
            }
            default: {
                WallpaperViewHolder viewHolder = (WallpaperViewHolder) holder;
                final Wallpaper wallpaper = wallpapers.get(position);
                // The placeholder covers both loading and a failed load, so a recycled cell shows
                // it rather than the previous picture while this one loads.
                Glide.with(activity).load(wallpaper.getThumbnail()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(viewHolder.imageView);
                // Both marks are set to VISIBLE or GONE on every bind. Setting only one way would
                // leave a recycled cell showing the previous wallpaper's marks.
                viewHolder.premiumView.setVisibility(wallpaper.isPremium() ? View.VISIBLE : View.GONE);
                viewHolder.favoriteView.setVisibility(favorites ? View.VISIBLE : View.GONE);
                // The listener captures this position's wallpaper and replaces the one a recycled
                // view carried.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(wallpaper);
                    }
                });
            }
        }
    }

    private void bindRow(RowViewHolder holder, RecyclerView.Adapter<?> rowAdapter) {
        // A horizontal LinearLayoutManager lets the row scroll sideways inside the vertical grid.
        // It is replaced on every bind, along with the adapter.
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        holder.recyclerView.setAdapter(rowAdapter);
    }

    /** Video wallpapers open VideoActivity, the others WallActivity, with the wallpaper's fields. */
    private void open(Wallpaper wallpaper) {
        // Comparing from the literal means a null kind opens WallActivity rather than throwing.
        Intent intent = new Intent(activity, "video".equals(wallpaper.getKind()) ? VideoActivity.class : WallActivity.class);
        // The id is put as an int, so the opened screen must read it with getIntExtra.
        intent.putExtra("id", (int) wallpaper.getId());
        intent.putExtra("title", wallpaper.getTitle());
        intent.putExtra("description", wallpaper.getDescription());
        intent.putExtra("color", wallpaper.getColor());
        intent.putExtra("tags", wallpaper.getTags());
        intent.putExtra("kind", wallpaper.getKind());
        intent.putExtra("premium", wallpaper.isPremium());
        intent.putExtra("review", wallpaper.isReview());
        intent.putExtra("comment", wallpaper.isComment());
        intent.putExtra("size", wallpaper.getSize());
        intent.putExtra("resolution", wallpaper.getResolution());
        intent.putExtra("created", wallpaper.getCreated());
        intent.putExtra("sets", wallpaper.getSets());
        intent.putExtra("shares", wallpaper.getShares());
        intent.putExtra("views", wallpaper.getViews());
        intent.putExtra("downloads", wallpaper.getDownloads());
        intent.putExtra("type", wallpaper.getType());
        intent.putExtra("extension", wallpaper.getExtension());
        intent.putExtra("userid", wallpaper.getUserid());
        intent.putExtra("username", wallpaper.getUsername());
        intent.putExtra("userimage", wallpaper.getUserimage());
        intent.putExtra("trusted", wallpaper.isTrusted());
        intent.putExtra("comments", wallpaper.getComments());
        intent.putExtra("original", wallpaper.getOriginal());
        intent.putExtra("thumbnail", wallpaper.getThumbnail());
        intent.putExtra("image", wallpaper.getImage());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    public static class WallpaperViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView premiumView;
        private final ImageView favoriteView;

        public WallpaperViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.image_view_item_wallpaper);
            this.premiumView = itemView.findViewById(R.id.text_view_item_wallpaper_premium);
            this.favoriteView = itemView.findViewById(R.id.image_view_item_wallpaper_favorite);
        }
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerView;

        public RowViewHolder(View itemView) {
            super(itemView);
            this.recyclerView = itemView.findViewById(R.id.recycle_view_item_row);
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout container;

        public AdViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.frame_layout_item_ad);
        }
    }

    /** The slides row: a slide opens its category. */
    private class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder> {
        @Override
        public int getItemCount() {
            // Being an inner class, it reads the outer slides field on each call, so it counts the
            // list the constructor stored.
            return slides.size();
        }

        @Override
        public SlideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SlideViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_slide, parent, false));
        }

        @Override
        public void onBindViewHolder(SlideViewHolder holder, int position) {
            final Slide slide = slides.get(position);
            holder.titleView.setText(slide.getTitle());
            Glide.with(activity).load(slide.getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.imageView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A slide without a category does nothing on click.
                    if (slide.getCategory() == null) return;
                    Intent intent = new Intent(activity.getApplicationContext(), CategoryActivity.class);
                    // The id and title come from the slide's category, which the check above has
                    // shown is not null.
                    intent.putExtra("id", slide.getCategory().getId());
                    intent.putExtra("title", slide.getCategory().getTitle());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            });
        }

        class SlideViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final TextView titleView;

            SlideViewHolder(View itemView) {
                super(itemView);
                this.imageView = itemView.findViewById(R.id.image_view_item_slide);
                this.titleView = itemView.findViewById(R.id.text_view_item_slide_title);
            }
        }
    }

    /** The tags row: a tag searches for its name. */
    private class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        @Override
        public int getItemCount() {
            // Like the slide row, this counts the outer tags field, which is empty unless the tags
            // constructor set it.
            return tags.size();
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false));
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            final Tag tag = tags.get(position);
            holder.nameView.setText(tag.getName());
            // The listener sits on the name view rather than on itemView, so only taps that land
            // on the text start a search.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SearchActivity.class);
                    // The tag's name is the whole query.
                    intent.putExtra("query", tag.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            });
        }

        class TagViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;

            TagViewHolder(View itemView) {
                super(itemView);
                this.nameView = itemView.findViewById(R.id.text_view_item_tag);
            }
        }
    }
}
