/*
 * Holds the views of one colour row, found by the category select layout's ids, and owns its click
 * handling. The adapter sets color before any click can come. A click flips the colour's active
 * flag, makes the check mark follow it and reports the colour to the listener.
 */
package com.quamevo.litwallz.adapter;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Promo;

/**
 * A colour row of ColorSelectAdapter, on the category select layout. A click on the row toggles
 * the colour's active flag and tells the listener.
 */
public class ColorSelectHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public CheckedTextView checkedView;
    public CardView cardView;
    /** The card's own colour, which white items keep. */
    public ColorStateList plainColor;
    public Promo color;

    public ColorSelectHolder(View itemView, final ColorSelectListener listener) {
        super(itemView);
        titleView = itemView.findViewById(R.id.text_view_item_category_select_title);
        checkedView = itemView.findViewById(R.id.checked_text_view_item_category_select);
        cardView = itemView.findViewById(R.id.card_view_item_category_select);
        // Read once here, straight from the inflated layout, so the holder can put this colour
        // back on the card after another one has been set.
        plainColor = cardView.getCardBackgroundColor();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the category rows: the model flips first, then the check mark and
                // the listener read it. A null color makes this throw a NullPointerException.
                color.setActive(!color.isActive());
                setChecked(color.isActive());
                listener.onItemChecked(color);
            }
        });
    }

    public void setChecked(boolean checked) {
        checkedView.setChecked(checked);
    }

    public interface ColorSelectListener {
        void onItemChecked(Promo item);
    }
}
