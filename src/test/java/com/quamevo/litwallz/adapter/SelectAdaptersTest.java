/*
 * Exercises the category and colour selection adapters, the colour tag adapter and the home
 * screen's mini category row inside real RecyclerViews. The helpers put a new list on the shared
 * activity and idle the looper so rows get laid out. They click rows by adapter position and read
 * back the checked state, the check-mark drawable and the card colour from the view holders. heard
 * collects every item that an adapter passes to its listener during a whole test.
 */
package com.quamevo.litwallz.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.model.Promo;
import com.quamevo.litwallz.ui.activities.CategoryActivity;
import com.quamevo.litwallz.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectAdaptersTest {
    private final AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
    /**
     * Never cleared within a test, so counts taken later also include the clicks made on earlier
     * adapters.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Each call replaces the activity's content with a new list, which detaches the previous
     * adapter's rows; idling lets the first layout bind the visible rows.
     */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Idles before the lookup because a click can post a re-layout; without it the holder
        // could be stale or null.
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void click(RecyclerView list, int... positions) {
        for (int position : positions) {
            row(list, position).itemView.performClick();
        }
    }

    private static List<Category> categories(String... titles) {
        List<Category> categories = new ArrayList<>();
        for (String title : titles) {
            Category category = new Category();
            category.setTitle(title);
            categories.add(category);
        }
        return categories;
    }

    private static List<Promo> colors(String json) {
        return Arrays.asList(new Gson().fromJson(json, Promo[].class));
    }

    /**
     * Works with either selection holder, told apart by type; any other holder fails the cast.
     */
    private static boolean checked(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = row(list, position);
        return (holder instanceof CategorySelectHolder ? ((CategorySelectHolder) holder).checkedView
                : ((ColorSelectHolder) holder).checkedView).isChecked();
    }

    /**
     * Resolves a theme attribute to a drawable resource id. A zero id would mean the theme does
     * not define the attribute, which the assertion rejects.
     */
    private int mark(int attribute) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attribute, value, true);
        assertNotEquals(0, value.resourceId);
        return value.resourceId;
    }

    /**
     * Reads the card's default background colour from either a selection holder or a tag holder.
     */
    private static int cardColor(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = row(list, position);
        return (holder instanceof ColorSelectHolder ? ((ColorSelectHolder) holder).cardView
                : ((ColorTagAdapter.ColorTagViewHolder) holder).cardView).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void checkingACategoryFollowsTheChoiceMode() {
        List<Category> items = categories("Abstract", "Cars", "City");
        CategorySelectAdapter single = new CategorySelectAdapter(heard::add, items, false, activity);
        RecyclerView list = list(single);
        // In single mode, clicking 0 and then 2 reports both items to the listener, but only 2
        // stays selected and checked.
        click(list, 0, 2);
        assertEquals(Arrays.asList(items.get(0), items.get(2)), heard);
        assertEquals(Arrays.asList(items.get(2)), single.getSelectedItems());
        assertTrue(!checked(list, 0) && checked(list, 2));

        CategorySelectAdapter multi = new CategorySelectAdapter(heard::add, items, true, activity);
        list = list(multi);
        // The same Category objects are reused, and item 2 is still selected from the
        // single-choice run, so clicking it here turns it off. heard then holds 2 + 3 = 5 items.
        click(list, 0, 1, 2);
        assertEquals(Arrays.asList(items.get(0), items.get(1)), multi.getSelectedItems());
        assertTrue(checked(list, 0) && checked(list, 1) && !checked(list, 2));
        assertEquals(5, heard.size());
    }

    @Test
    public void checkingAColourFollowsTheChoiceMode() {
        List<Promo> items = colors("[{title:'Red',code:'#FF0000'},{title:'Blue',code:'#0000FF'},{title:'Green',code:'#00FF00'}]");
        ColorSelectAdapter single = new ColorSelectAdapter(heard::add, items, false, activity);
        RecyclerView list = list(single);
        // In single mode each click moves the choice and a second click on the chosen row clears
        // it, so after 2, 0, 1, 1 nothing is selected.
        click(list, 2, 0, 1, 1);
        assertEquals(Arrays.asList(items.get(2), items.get(0), items.get(1), items.get(1)), heard);
        assertEquals(new ArrayList<>(), single.getSelectedItems());
        click(list, 0);
        assertEquals(Arrays.asList(items.get(0)), single.getSelectedItems());

        ColorSelectAdapter multi = new ColorSelectAdapter(heard::add, items, true, activity);
        list = list(multi);
        // The Promo objects still carry item 0's selection from the single-choice run, so clicking
        // 2 and 1 leaves all three selected.
        click(list, 2, 1);
        assertEquals(items, multi.getSelectedItems());
        assertTrue(checked(list, 0) && checked(list, 1) && checked(list, 2));
    }

    @Test
    public void boundRowsShowTitleStateAndTheThemesChoiceMark() {
        List<Category> items = categories("Abstract", "Cars");
        // Selection is read from the model on bind, so row 1 starts checked without any click.
        items.get(1).setSelected(true);
        for (boolean multi : new boolean[] {false, true}) {
            RecyclerView list = list(new CategorySelectAdapter(heard::add, items, multi, activity));
            CategorySelectHolder row = (CategorySelectHolder) row(list, 1);
            assertEquals("Cars", row.titleView.getText().toString());
            assertTrue(row.checkedView.isChecked() && !checked(list, 0));
            // The check mark has to be the theme's single-choice or multiple-choice indicator,
            // matching the adapter's mode.
            int mark = mark(multi ? android.R.attr.listChoiceIndicatorMultiple : android.R.attr.listChoiceIndicatorSingle);
            assertEquals(mark, shadowOf(row.checkedView.getCheckMarkDrawable()).getCreatedFromResId());

            // active:true marks Blue as already chosen, so its row has to bind checked, just as
            // setSelected does for categories.
            List<Promo> colors = colors("[{title:'Red',code:'#FF0000'},{title:'Blue',code:'#0000FF',active:true}]");
            list = list(new ColorSelectAdapter(heard::add, colors, multi, activity));
            ColorSelectHolder colorRow = (ColorSelectHolder) row(list, 1);
            assertEquals("Blue", colorRow.titleView.getText().toString());
            assertTrue(colorRow.checkedView.isChecked() && !checked(list, 0));
            assertEquals(mark, shadowOf(colorRow.checkedView.getCheckMarkDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void colourCardsArePaintedWithTheirCodeAndWhiteIsSpared() {
        // Red is a plain colour, while White (#FEFEFE) and Snow (#ffFFff, upper and lower case
        // mixed) are both expected to count as white.
        String json = "[{title:'Red',code:'#FF0000'},{title:'White',code:'#FEFEFE'},{title:'Snow',code:'#ffFFff',position:2}]";
        RecyclerView selects = list(new ColorSelectAdapter(heard::add, colors(json), false, activity));
        // The default colour is read from a fresh CardView, so the test does not depend on the
        // theme's exact value.
        int plain = new androidx.cardview.widget.CardView(activity).getCardBackgroundColor().getDefaultColor();
        assertEquals(Color.RED, cardColor(selects, 0));
        assertEquals(plain, cardColor(selects, 1));
        assertEquals(plain, cardColor(selects, 2));
        ColorSelectAdapter adapter = (ColorSelectAdapter) selects.getAdapter();
        // Binding Red and then White into one holder checks that a white item resets the colour
        // left by the previous item instead of merely skipping the paint.
        ColorSelectHolder recycled = adapter.onCreateViewHolder(selects, 1);
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        assertEquals(plain, recycled.cardView.getCardBackgroundColor().getDefaultColor());

        RecyclerView tags = list(new ColorTagAdapter(colors(json), activity));
        assertEquals(Color.RED, cardColor(tags, 0));
        // On tags, white items get an explicit light grey, 0xFFCCCCCC, instead of the default card
        // colour.
        assertEquals(0xFFCCCCCC, cardColor(tags, 1));
        assertEquals(0xFFCCCCCC, cardColor(tags, 2));
        float full = ((ColorTagAdapter.ColorTagViewHolder) row(tags, 0)).titleView.getTextSize();
        float mini = ((ColorTagAdapter.ColorTagViewHolder) row(tags, 2)).titleView.getTextSize();
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        // Sizes are compared in pixels: 16 and 12 scaled pixels times the display's scaledDensity,
        // within 0.01.
        assertEquals(16 * sp, full, 0.01);
        assertEquals(12 * sp, mini, 0.01);
    }

    @Test
    public void homeCategoryTitleOpensItsCategory() throws Exception {
        // Host.start is needed because the home grid loads from the server; the grid's first row
        // holds a horizontal category list.
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recycle_view_home_fragment);
        Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        RecyclerView row = row(grid, 0).itemView.findViewById(R.id.recycle_view_item_row);
        // The fourth entry of that inner list is expected to be the Cars category, whose id is 4.
        MiniCategoryAdapter.MiniCategoryViewHolder cars = (MiniCategoryAdapter.MiniCategoryViewHolder) row(row, 3);
        assertEquals("Cars", cars.getTitleView().getText().toString());
        // Only the title view is clicked, so the title itself must carry the click handler that
        // opens the category.
        cars.getTitleView().performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        // The category's id and title travel to CategoryActivity as the "id" and "title" extras.
        assertEquals(4, intent.getIntExtra("id", 0));
        assertEquals("Cars", intent.getStringExtra("title"));
    }
}
