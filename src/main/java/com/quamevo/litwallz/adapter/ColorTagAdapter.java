/*
 * Shows color promos as tinted, titled cards. Each Promo's position value doubles as the view
 * type, choosing the full card layout for 1 and the mini layout for 2. onBindViewHolder then sets
 * the title, the Pattaya font and the background color on whichever holder was built.
 */
package com.quamevo.litwallz.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Promo;

import java.util.List;

public class ColorTagAdapter extends RecyclerView.Adapter<ColorTagAdapter.ColorTagViewHolder> {
    /**
     * Held by reference, so the caller's later list changes show after a notify.
     */
    private List<Promo> colors;
    private Activity activity;
    public ColorTagAdapter(List<Promo> colors, Activity activity) {
        this.colors = colors;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only 1 and 2 get a holder in onCreateViewHolder.
        return colors.get(position).getPosition();
    }

    @Override
    public void onBindViewHolder(ColorTagViewHolder holder, int position) {
        // The typeface is loaded from assets on each bind; createFromAsset throws if the font file
        // is absent.
        Typeface myTypeface = Typeface.createFromAsset(this.activity.getAssets(), "Pattaya-Regular.ttf");
        holder.titleView.setTypeface(myTypeface);
        holder.titleView.setText(colors.get(position).getTitle());
        // white would be invisible on the card, use a light grey instead
        if(colors.get(position).getTitle().toLowerCase().equals("white") || colors.get(position).getCode().toLowerCase().contains("ffffff")){
            holder.cardView.setCardBackgroundColor(Color.parseColor("#CCCCCC"));
        }else{
            // Codes must be in a form Color.parseColor accepts, such as "#RRGGBB", or it throws
            // IllegalArgumentException.
            holder.cardView.setCardBackgroundColor(Color.parseColor(colors.get(position).getCode()));
        }
    }

    @Override
    public ColorTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type other than 1 or 2.
        ColorTagViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = null;

        switch (viewType) {
            case 1:
                v = inflater.inflate(R.layout.item_color_tag, parent, false);
                viewHolder = new ColorTagViewHolder(v);
                break;
            case 2:
                v = inflater.inflate(R.layout.item_color_tag_mini, parent, false);
                viewHolder = new ColorTagViewHolder(v);
                break;

        }

        return viewHolder;
    }

    /**
     * Both layouts must contain the card and title ids looked up here.
     */
    public class ColorTagViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public CardView cardView;
        public ColorTagViewHolder(View itemView) {
            super(itemView);
            this.cardView = (CardView) itemView.findViewById(R.id.card_view_tag_item_global);
            this.titleView = (TextView) itemView.findViewById(R.id.text_view_item_tag_item);
        }
    }

}
