/*
 * Lists categories as compact title rows in the Pattaya font. Only entries whose layout value is 1
 * get a row. Tapping a title opens CategoryActivity with the category's id and title and plays the
 * enter and exit animations.
 */
package com.quamevo.litwallz.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.ui.activities.CategoryActivity;

import java.util.List;

public class MiniCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied.
     */
    private List<Category> categories;
    private Activity activity;
    public MiniCategoryAdapter(List<Category> categories, Activity activity) {
        this.categories = categories;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder builds a holder only for 1; other values yield null.
        return categories.get(position).getLayout();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int itemViewType = this.getItemViewType(position);
        // No other view type is bound.
        switch (itemViewType) {
            case 1:{
                MiniCategoryViewHolder viewHolder = (MiniCategoryViewHolder) holder;

                // Loaded from assets on every bind; createFromAsset throws if the font file is
                // absent.
                Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "Pattaya-Regular.ttf");
                viewHolder.titleView.setTypeface(myTypeface);

                viewHolder.getTitleView().setText(categories.get(position).getTitle());

                // Only the title text is clickable, not the whole row.
                viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured at bind time; an IndexOutOfBoundsException from a
                        // shrunk list is caught, so the tap does nothing.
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
        // Stays null for any view type other than 1.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = null;

        switch (viewType) {
            case 1:
                v = inflater.inflate(R.layout.item_category_mini, parent, false);
                viewHolder = new MiniCategoryViewHolder(v);
                break;
        }

        return viewHolder;
    }


    /**
     * Looks up the same title id that HomeAdapter's category card uses.
     */
    public static class MiniCategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        public MiniCategoryViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.text_view_item_category_title);
        }

        public TextView getTitleView() {
            return titleView;
        }
    }

}
