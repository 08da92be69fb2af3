/*
 * Robolectric tests of the subscription page, the premium gates and the page banners, run on the
 * Host that start brings up before each test. start also writes SUBSCRIBED as "FALSE", so every
 * test begins unpaid and a test that needs the paid state writes "TRUE" itself. Purchases are seen
 * through Host.playStore.asked, which gains one "type productId" entry per purchase request, in
 * request order. No request completes, so SUBSCRIBED stays "FALSE" throughout. adContainers and
 * applied build fresh pages, so each reads App.adProvider and the subscription flag as they stand
 * at the moment of the call.
 */
package com.quamevo.litwallz.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.activities.CategoryActivity;
import com.quamevo.litwallz.ui.activities.MainActivity;
import com.quamevo.litwallz.ui.activities.SearchActivity;
import com.quamevo.litwallz.ui.activities.SplashActivity;
import com.quamevo.litwallz.ui.activities.SubscriptionActivity;
import com.quamevo.litwallz.ui.activities.VideoActivity;
import com.quamevo.litwallz.ui.activities.WallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The subscription page against the Play billing library, and the ads of the pages. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionAdsTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);

    @Before
    public void start() throws Exception {
        Host.start();
        prefs.setString("SUBSCRIBED", "FALSE");
    }

    /**
     * Intent for a video page of wallpaper id, carried as extras only: title "Loop <id>", mp4
     * media at videos/v<id>.mp4 and a preview at previews/w<id>.jpg on localhost:8765, uploader 2.
     * premium fills the "premium" extra that the gated actions check. For example, video(5, false)
     * is a free page for v5.mp4.
     */
    private Intent video(int id, boolean premium) {
        return new Intent(app, VideoActivity.class).putExtra("id", id).putExtra("title", "Loop " + id)
                .putExtra("kind", "video").putExtra("premium", premium).putExtra("color", "00ACC1")
                .putExtra("extension", "mp4").putExtra("type", "video/mp4").putExtra("userid", 2)
                .putExtra("original", "http://localhost:8765/media/videos/v" + id + ".mp4")
                .putExtra("image", "http://localhost:8765/media/previews/w" + id + ".jpg");
    }

    private static FrameLayout adContainer(Activity page) {
        // relative_layout_ads is the slot a page puts its banner into; tests read the class of its
        // first child, or expect it empty when subscribed.
        return page.findViewById(R.id.relative_layout_ads);
    }

    /** The ad containers of the category, search and video pages. */
    private List<FrameLayout> adContainers() {
        // The three pages are built and set up inside this call, so their banners reflect
        // App.adProvider and SUBSCRIBED at call time. Change either first, then call this.
        return Arrays.asList(
                adContainer(Robolectric.buildActivity(CategoryActivity.class,
                        new Intent(app, CategoryActivity.class).putExtra("id", 1).putExtra("title", "Abstract")).setup().get()),
                adContainer(Robolectric.buildActivity(SearchActivity.class,
                        new Intent(app, SearchActivity.class).putExtra("query", "blue")).setup().get()),
                adContainer(Robolectric.buildActivity(VideoActivity.class, video(5, false)).setup().get()));
    }

    /** Clicks Apply on a video page: true when the apply went ahead (its set is counted). */
    private boolean applied(int id, boolean premium) {
        // Storage permissions are granted before the page exists, so the click runs the apply step
        // itself rather than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoActivity page = Robolectric.buildActivity(VideoActivity.class, video(id, premium)).setup().get();
        page.findViewById(R.id.linear_layout_video_activity_apply).performClick();
        // Reads "<id>_set", e.g. "5_set" for applied(5, false). An unset key reads back as "" (see
        // FollowTest), so a refused apply gives false. Each call in a test uses a new id, so an
        // earlier success cannot answer for a later call.
        return prefs.getStatus(id + "_set").equals("true");
    }

    @Test
    public void premiumWallpaperOpensTheSubscriptionWhoseGoProBuysThroughBillingAndStaysUnpaid() throws Exception {
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, new Intent(app, WallActivity.class)
                .putExtra("id", 7).putExtra("title", "Premium").putExtra("premium", true)).setup().get();
        wall.findViewById(R.id.button_wall_activity_set).performClick();
        // In the unpaid state, the Set button of a premium wallpaper starts the subscription page
        // instead of setting anything.
        Intent opened = shadowOf(wall).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), opened.getComponent().getClassName());

        SubscriptionActivity page = Robolectric.buildActivity(SubscriptionActivity.class, opened).setup().get();
        assertEquals("$1.99\nPer Month", ((Button) page.findViewById(R.id.btnMonth)).getText().toString());
        assertEquals("$29.99\nUnlimited", ((Button) page.findViewById(R.id.btnUnlimited)).getText().toString());
        // No plan was clicked, so the single request shows that the lifetime in-app product is the
        // preselected plan.
        page.findViewById(R.id.text_view_go_pro).performClick();
        assertEquals(Arrays.asList("inapp litwallzlifetime"), Host.playStore.asked);
        assertEquals("FALSE", prefs.getStatus("SUBSCRIBED"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void eachPlanShowsItsPriceLargerAndWhenSelectedIsMarkedAndBought() throws Exception {
        SubscriptionActivity page = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        int[] buttons = {R.id.btnMonth, R.id.btnThreeMonth, R.id.btnYear, R.id.btnUnlimited};
        // 0 marks a button with no offer label (the monthly one), which the loop below skips.
        int[] labels = {0, R.id.tvThreeMonth, R.id.tvYear, R.id.tvUnlimited};
        String[] bought = {"subs litwallzpro1", "subs litwallzpro3", "subs litwallzpro12", "inapp litwallzlifetime"};
        for (int plan = 0; plan < 4; plan++) {
            Spanned text = (Spanned) ((Button) page.findViewById(buttons[plan])).getText();
            // The first RelativeSizeSpan is taken as the price, so the price must be the first
            // enlarged run of the button text, and that run must equal
            // App.products.get(plan).getPrice().
            RelativeSizeSpan price = text.getSpans(0, text.length(), RelativeSizeSpan.class)[0];
            assertEquals(App.products.get(plan).getPrice(), text.subSequence(text.getSpanStart(price), text.getSpanEnd(price)).toString());
            assertTrue(price.getSizeChange() > 1);

            page.findViewById(buttons[plan]).performClick();
            // Exactly one plan is marked after a click: the clicked button gets the yellow
            // selected background and the others the plain one, and the same holds for the offer
            // labels' background and text colour.
            for (int other = 0; other < 4; other++) {
                assertEquals(other == plan ? R.drawable.bg_selected_subscribe_yellow : R.drawable.bg_subscribe_btn,
                        shadowOf(page.findViewById(buttons[other]).getBackground()).getCreatedFromResId());
                if (labels[other] != 0) {
                    TextView label = page.findViewById(labels[other]);
                    assertEquals(other == plan ? R.drawable.bg_round_selcted_offer : R.drawable.bg_round_unselcted_offer,
                            shadowOf(label.getBackground()).getCreatedFromResId());
                    assertEquals(app.getColor(other == plan ? R.color.gradient_color_2_2 : R.color.white), label.getCurrentTextColor());
                }
            }
            // Only the lifetime plan, index 3, shows the premium description; the three
            // subscription plans share the other one.
            assertEquals(app.getString(plan == 3 ? R.string.premium_desc : R.string.subscribtion_desc),
                    ((TextView) page.findViewById(R.id.text_view_desc)).getText().toString());
            page.findViewById(R.id.text_view_go_pro).performClick();
            // asked gains one entry per go-pro click and starts empty (as the first test shows),
            // so entry plan is the request made in this iteration.
            assertEquals(bought[plan], Host.playStore.asked.get(plan));
        }
        assertEquals("FALSE", prefs.getStatus("SUBSCRIBED"));
    }

    @Test
    public void unpaidPagesShowTheChosenProvidersBannerAndUnfilledAdsLetActionsProceed() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash has finished its startup once it starts the next page; only after that is
        // App.adProvider checked.
        Host.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(AdProvider.ADMOB, App.adProvider);
        for (FrameLayout container : adContainers()) {
            assertEquals(com.google.android.gms.ads.AdView.class, container.getChildAt(0).getClass());
        }
        assertFalse(App.interstitialAd.isLoaded());
        assertFalse(App.rewardedAd.isLoaded());
        assertTrue(applied(5, false));
    }

    @Test
    public void facebookBannersAndItsUnfilledInterstitial() throws Exception {
        // The provider is set directly rather than through the splash. The interstitial is made on
        // a MainActivity that is built but never set up.
        App.adProvider = AdProvider.FACEBOOK;
        App.facebookInterstitialAd = new com.quamevo.litwallz.ads.facebook.FacebookInterstitialAd(
                Robolectric.buildActivity(MainActivity.class).get());
        for (FrameLayout container : adContainers()) {
            assertEquals(com.facebook.ads.AdView.class, container.getChildAt(0).getClass());
        }
        assertFalse(App.facebookInterstitialAd.isLoaded());
        assertTrue(applied(10, false));
    }

    @Test
    public void premiumIsGatedUntilSubscribedThenNoAdsAndNoGates() throws Exception {
        // Unpaid, the premium apply is refused (15_set stays unset) and a dialog is shown instead.
        assertFalse(applied(15, true));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // AdMob is chosen explicitly, so the empty slots below come from the subscription and not
        // from a missing provider.
        App.adProvider = AdProvider.ADMOB;
        prefs.setString("SUBSCRIBED", "TRUE");
        for (FrameLayout container : adContainers()) {
            assertEquals(0, container.getChildCount());
        }
        assertTrue(applied(20, true));
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, new Intent(app, WallActivity.class)
                .putExtra("id", 7).putExtra("premium", true)).setup().get();
        // The started-activity queue is shared with the video pages built above, so their intents
        // are drained first; otherwise the null check after the click would see them.
        while (shadowOf(wall).getNextStartedActivity() != null) {
            // what the video pages started before
        }
        wall.findViewById(R.id.button_wall_activity_set).performClick();
        assertNull(shadowOf(wall).getNextStartedActivity());
    }
}
