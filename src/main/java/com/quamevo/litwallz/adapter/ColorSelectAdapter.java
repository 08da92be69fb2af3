/*
 * Shows color promos as checkable cards, each tinted to the promo's code: multiple choice when
 * selectable is true, single choice otherwise. Each ColorSelectHolder reports a check to this
 * adapter. In single-choice mode onItemChecked clears the other active promos and redraws, then in
 * both modes forwards to the outer listener. Selection is held in each Promo's active flag, and
 * getSelectedItems collects the active ones.
 */
package com.quamevo.litwallz.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Promo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for color cards.
 */
public class ColorSelectAdapter extends RecyclerView.Adapter implements ColorSelectHolder.ColorSelectListener {
    private boolean selectable = false;
    ColorSelectHolder.ColorSelectListener listener;
    private final List<Promo> items;

    public ColorSelectAdapter(ColorSelectHolder.ColorSelectListener listener, List<Promo> items, boolean selectable, Activity activity) {
        this.listener = listener;
        this.selectable = selectable;
        // The list is copied, so later adds or removals in the caller's list do not show here,
        // while the Promo objects and their active flags stay shared with the caller.
        this.items = new ArrayList<Promo>();

        for (Promo color: items) {
            this.items.add(color);
        }
    }

    @Override
    public ColorSelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_select, parent, false);

        return new ColorSelectHolder(view, this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Both values lead to the same layout in onCreateViewHolder.
        if (selectable) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ColorSelectHolder isholder = (ColorSelectHolder) holder;
        Promo item = items.get(position);
        String title = item.getTitle();

        isholder.titleView.setText(title);
        // White items, matched by title or a code containing ffffff in any case, keep the card's
        // own color. Every other code must parse with Color.parseColor, or it throws.
        if(!title.toLowerCase().equals("white") && !item.getCode().toLowerCase().contains("ffffff")){
            isholder.cardView.setCardBackgroundColor(Color.parseColor(items.get(position).getCode()));
        } else {
            isholder.cardView.setCardBackgroundColor(isholder.plainColor);
        }

        final TypedValue value = new TypedValue();
        // The theme attribute gives the multiple-choice check box; single choice gets the
        // single-choice indicator instead.
        if (selectable) {
            isholder.checkedView.getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, value, true);
        } else {
            isholder.checkedView.getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, value, true);
        }

        int indicatorRes = value.resourceId;
        isholder.checkedView.setCheckMarkDrawable(indicatorRes);

        isholder.color = item;
        isholder.setChecked(item.isActive());
    }

    @Override
    public void onItemChecked(Promo item) {
        if (!selectable) {
            // single choice: clear other active items, keep the checked one
            for (Promo color : items) {
                // For example, with Red active and Blue just checked, Red is made inactive and
                // Blue keeps its flag; unchecking the only active promo leaves none active.
                if (!color.equals(item) && color.isActive()) {
                    color.setActive(false);
                } else if (color.equals(item) && item.isActive()) {
                    color.setActive(true);
                }
            }

            // Full redraw so cards whose flags were cleared lose their check marks.
            notifyDataSetChanged();
        }

        // Called in both modes, after any clearing.
        listener.onItemChecked(item);
    }


    /**
     * Result follows list order and is empty when no promo is active.
     */
    public List<Promo> getSelectedItems() {
        List<Promo> selected = new ArrayList<Promo>();

        for (Promo color : items) {
            if (color.isActive()) {
                selected.add(color);
            }
        }

        return selected;
    }
}
