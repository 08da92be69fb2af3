/*
 * Builds the home screen from the categories list, where each Category's layout value picks the
 * kind of row: 3 is a brand packs row, 2 a color tags row and 1 a category card. The packs and
 * tags rows each host a horizontal RecyclerView. Its BrandListAdapter or ColorTagAdapter and its
 * layout manager are created afresh on every bind, and the fields keep only the latest ones.
 * Category cards open CategoryActivity with the category's id and title, and the packs row opens
 * PacksActivity. Colors and brands feed only the nested rows, so their sizes do not affect the
 * item count.
 */
package com.quamevo.litwallz.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.model.Pack;
import com.quamevo.litwallz.model.Promo;
import com.quamevo.litwallz.ui.activities.CategoryActivity;
import com.quamevo.litwallz.ui.activities.PacksActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Category> categories;
    private List<Promo> colors;
    private Activity activity;
    /**
     * Held by reference; package-private, unlike the other fields.
     */
    ArrayList<Pack> brands;
    private LinearLayoutManager colorLayoutManager;
    private LinearLayoutManager packsLayoutManager;
    private ColorTagAdapter colorAdapter;
    private BrandListAdapter packsAdapter;
    public HomeAdapter(List<Category> categories,  List<Promo> colors, ArrayList<Pack> brands, Activity activity) {
    this.colors =  colors;
        this.categories = categories;
        this.activity = activity;
        this.brands = brands;
    }

    @Override
    public int getItemCount() {
        // One row per category entry, including the entries that stand for the packs and colors
        // rows.
        return categories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Values other than 1, 2 and 3 get no holder in onCreateViewHolder.
        return categories.get(position).getLayout();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int itemViewType = this.getItemViewType(position);
        switch (itemViewType) {
            case 3: {
                PacksViewHolder viewHolder = (PacksViewHolder) holder;
                // The count leaves out one entry, e.g. 13 brands gives "More than 12 Brands".
                viewHolder.titleView.setText("More than " + (brands.size() -1) + " Brands");
                // The cover is the first image of the brand at index 1, so brands needs at least
                // two entries and that one at least one image, or this throws
                // IndexOutOfBoundsException; disk caching is off for it.
                Glide.with(this.activity).load(this.brands.get(1).getImages().get(0)).diskCacheStrategy(DiskCacheStrategy.NONE).into(viewHolder.coverView);
                // A new manager and adapter on each bind replace those from any earlier bind of
                // this holder.
                packsLayoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
                this.packsAdapter = new BrandListAdapter(brands, this.activity);
                // Tells the nested RecyclerView its size does not depend on adapter contents, so
                // item changes skip a full relayout.
                viewHolder.recyclerView.setHasFixedSize(true);
                viewHolder.recyclerView.setAdapter(this.packsAdapter);
                viewHolder.recyclerView.setLayoutManager(packsLayoutManager);

                // Asks the nested list to draw from the brands list it now shares with this
                // adapter.
                this.packsAdapter.notifyDataSetChanged();

                // A tap on the row's header layout opens the full packs screen.
                viewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PacksActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                    }
                });
                break;
            }
            case 2: {
                TagsViewHolder viewHolder = (TagsViewHolder) holder;
                this.colorLayoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
                // The colors list is passed by reference, so the nested adapter sees the same
                // entries as this one.
                this.colorAdapter = new ColorTagAdapter(colors, this.activity);
                viewHolder.recyclerView.setHasFixedSize(true);
                viewHolder.recyclerView.setAdapter(this.colorAdapter);
                viewHolder.recyclerView.setLayoutManager(colorLayoutManager);

                this.colorAdapter.notifyDataSetChanged();

                break;
            }
            case 1:{
                CategoryViewHolder viewHolder = (CategoryViewHolder) holder;

                // The typeface is read from assets on every category bind.
                Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "Pattaya-Regular.ttf");
                viewHolder.titleView.setTypeface(myTypeface);

                viewHolder.getTitleView().setText(categories.get(position).getTitle());
                // Loaded with a placeholder and no disk cache, so once the image leaves memory it
                // is fetched again rather than read from disk.
                Glide.with(this.activity).load(this.categories.get(position).getImage()).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.placeholder).into(viewHolder.imageView);



                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured at bind time; if the list has shrunk since, get
                        // throws IndexOutOfBoundsException, which is caught so the tap does
                        // nothing.
                        try{
                            Intent intent = new Intent(activity.getApplicationContext(), CategoryActivity.class);
                            intent.putExtra("id", categories.get(position).getId());
                            intent.putExtra("title", categories.get(position).getTitle());
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                        catch (IndexOutOfBoundsException e){}
                    }
                });

            }
            }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for view types other than 1, 2 and 3.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = null;

            switch (viewType) {
                case 3:
                    v = inflater.inflate(R.layout.item_packs, parent, false);
                    viewHolder = new PacksViewHolder(v);
                    break;
                case 2:
                    v = inflater.inflate(R.layout.item_colors, parent, false);
                    viewHolder = new TagsViewHolder(v);
                    break;
                case 1:
                    v = inflater.inflate(R.layout.item_category, parent, false);
                    viewHolder = new CategoryViewHolder(v);
                    break;
            }

        return viewHolder;
    }

    /**
     * Holds the packs row: title, cover, nested list and the clickable header layout.
     */
    public class PacksViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView coverView;
        private final RecyclerView recyclerView;
        private final RelativeLayout relativeLayout;

        public PacksViewHolder(View itemView) {
            super(itemView);
            this.relativeLayout = (RelativeLayout) itemView.findViewById(R.id.relative_layout_item_packs);
            this.titleView = (TextView) itemView.findViewById(R.id.text_view_item_packs_title);
            this.coverView = (ImageView) itemView.findViewById(R.id.image_view_item_packs_cover);
            this.recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view_item_packs);
        }
    }

    public static class TagsViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerView;
        public TagsViewHolder(View itemView) {
            super(itemView);
            this.recyclerView = (RecyclerView) itemView.findViewById(R.id.recycle_view_tags_items);
        }
    }

    /**
     * Card, title and image of one category row; the card is the click target.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView titleView;
        private final ImageView imageView;
        public CategoryViewHolder(View itemView) {
            super(itemView);
            this.cardView = (CardView) itemView.findViewById(R.id.card_view_item_category);
            this.titleView = (TextView) itemView.findViewById(R.id.text_view_item_category_title);
            this.imageView = (ImageView) itemView.findViewById(R.id.image_view_item_category_image);
        }

        public TextView getTitleView() {
            return titleView;
        }
    }

}
