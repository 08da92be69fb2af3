/*
 * Shows categories as checkable rows: multiple choice when selectable is true, single choice
 * otherwise. Each CategorySelectHolder reports a check to this adapter. In single-choice mode
 * onItemChecked clears the other selections and redraws, then in both modes forwards to the outer
 * listener. Selection lives in the Category objects themselves, and getSelectedItems collects
 * those still selected.
 */
package com.quamevo.litwallz.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for category cards.
 */
public class CategorySelectAdapter extends RecyclerView.Adapter implements CategorySelectHolder.CategorySelectListener {
    private boolean selectable = false;
    CategorySelectHolder.CategorySelectListener listener;
    private final List<Category> items;

    public CategorySelectAdapter(CategorySelectHolder.CategorySelectListener listener, List<Category> items, boolean selectable, Activity activity) {
        this.listener = listener;
        this.selectable = selectable;
        // The list is copied, so later adds or removals in the caller's list do not reach this
        // adapter, while the Category objects and their selected flags stay shared with the
        // caller.
        this.items = new ArrayList<Category>();

        for (Category category: items) {
            this.items.add(category);
        }
    }

    @Override
    public CategorySelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_select, parent, false);

        // The holder reports checks to this adapter rather than straight to the outer listener, so
        // single-choice clearing happens before the listener hears of it.
        return new CategorySelectHolder(view, this);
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
        CategorySelectHolder isholder = (CategorySelectHolder) holder;
        Category item = items.get(position);
        String title = item.getTitle();

        isholder.titleView.setText(title);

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

        isholder.category = item;
        isholder.setChecked(item.isSelected());
    }

    @Override
    public void onItemChecked(Category item) {
        if (!selectable) {
            // single choice: clear other selected items, keep the checked one
            for (Category category : items) {
                // For example, with A selected and B just checked, A is cleared and B keeps its
                // flag; an unchecked item also keeps its flag, so unchecking the only selected
                // item leaves none selected.
                if (!category.equals(item) && category.isSelected()) {
                    category.setSelected(false);
                } else if (category.equals(item) && item.isSelected()) {
                    category.setSelected(true);
                }
            }

            // Full redraw so rows whose flags were cleared lose their check marks.
            notifyDataSetChanged();
        }

        // Called in both modes, after any clearing.
        listener.onItemChecked(item);
    }


    /**
     * Result follows list order and is empty when nothing is selected.
     */
    public List<Category> getSelectedItems() {
        List<Category> selected = new ArrayList<Category>();

        for (Category category : items) {
            if (category.isSelected()) {
                selected.add(category);
            }
        }

        return selected;
    }
}
