/*
 * Holds the title and check views of one category row and owns its click handling. The adapter
 * fills the public fields and sets category. A click then flips that category's selected flag,
 * makes the check mark follow it and passes the same category to the listener given at
 * construction.
 */
package com.quamevo.litwallz.adapter;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Category;

/**
 * A category row of CategorySelectAdapter. A click on the row toggles the category's selected flag
 * and tells the listener.
 */
public class CategorySelectHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public CheckedTextView checkedView;
    /**
     * Must be set before the row can be clicked; a click while it is null throws a
     * NullPointerException.
     */
    public Category category;

    public CategorySelectHolder(View itemView, final CategorySelectListener listener) {
        super(itemView);
        titleView = itemView.findViewById(R.id.text_view_item_category_select_title);
        checkedView = itemView.findViewById(R.id.checked_text_view_item_category_select);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model changes first, so the check mark and the listener both see the new
                // value. For example, a selected category becomes unselected, its mark unchecks,
                // and it is reported as unselected.
                category.setSelected(!category.isSelected());
                setChecked(category.isSelected());
                listener.onItemChecked(category);
            }
        });
    }

    public void setChecked(boolean checked) {
        checkedView.setChecked(checked);
    }

    public interface CategorySelectListener {
        void onItemChecked(Category item);
    }
}
