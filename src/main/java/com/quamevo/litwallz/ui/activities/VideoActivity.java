/*
 * Shows one video wallpaper whose details arrive as intent extras. It fills a detail screen, plays
 * the video muted on a loop, and lets the viewer favourite it, follow the uploader, download it,
 * share it or set it as a live wallpaper. Download, share and apply each pass a gate first:
 * subscribers go straight through, premium items send everyone else to a subscription screen or
 * dialog, and free items may first show an interstitial through showAdIfNeeded. When an ad is
 * shown, pendingAdAction keeps the action so resumePendingAction can replay it once the ad closes
 * or a rewarded ad finishes. DownloadTask saves the file and then shares or counts it, while
 * ApplyTask saves a copy, records its name and folder, and hands off to VideoLiveWallpaper.
 * onCreate must read the extras before it binds and fills views, and the player is built in
 * onResume and released in onPause.
 */
package com.quamevo.litwallz.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.ads.admob.GoogleBannerAd;
import com.quamevo.litwallz.ads.admob.GoogleRewardedAd;
import com.quamevo.litwallz.ads.facebook.FacebookBannerAd;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.listeners.AdCallback;
import com.quamevo.litwallz.model.ApiResponse;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.services.VideoLiveWallpaper;
import com.quamevo.litwallz.util.Toaster;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.kinda.progressx.ProgressWheel;
import com.orhanobut.hawk.Hawk;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import jp.wasabeef.blurry.Blurry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Almost every field below is filled once by readIntentExtras or bindViews in onCreate, and later
 * read from click handlers, async callbacks and the two AsyncTasks, which run their UI steps on
 * the main thread.
 */
public class VideoActivity extends AppCompatActivity{

    /**
     * Always null; passed as the third argument of the BillingProcessor constructor in
     * setupBilling.
     */
    private static final String noPayload = null;
    private PlayerView playerView;
    /**
     * Written by ApplyTask after a successful save. Being static, they keep the folder and name of
     * the last applied file beyond this activity instance. The same values also go into
     * preferences.
     */
    public static String savedVideoPath;
    public static String savedVideoName;

    /**
     * Part of the saved file name, the per-video preference keys for counters, the favourite
     * lookup and every count request sent to the server.
     */
    private int videoId;
    private TextView titleText;
    private TextView descriptionText;
    private TextView sharesCountText;
    private TextView viewsCountText;
    private TextView downloadsCountText;
    private TextView setsCountText;
    private TextView createdText;
    private TextView typeText;
    private TextView resolutionText;
    private TextView sizeText;
    private TextView userNameText;
    private String videoTitle;
    private String videoDescription;
    private String imageUrl;
    private String userImageUrl;
    private String videoSize;
    private String videoResolution;
    private String videoType;
    /**
     * Holds "#" plus the color extra, so Color.parseColor can read it in populateViews;
     * toggleFavorite strips the "#" again before storing.
     */
    private String videoColor;
    private String fileExtension;
    private String createdDate;
    /**
     * The "from" extra. When it is null, back and up navigation pop normally; any other value
     * restarts MainActivity instead.
     */
    private String sourceScreen;
    private int sharesCount;
    private int viewsCount;
    private int downloadsCount;
    private int setsCount;
    /**
     * Boxed from getBoolean, which returns false when the extra is absent, so it is never null
     * after readIntentExtras.
     */
    private Boolean trustedUser;
    private LinearLayout favoriteLayout;
    private ImageView favoriteIcon;
    private ImageView shareButton;

    private int userId;
    private String userName;
    private String tags;
    private ImageView trustedIcon;
    private ImageView videoImage;
    private boolean premium;
    private boolean reviewed;
    private boolean commentsEnabled;
    private String kind;
    private String videoUrl;
    private String thumbnailUrl;
    private RelativeLayout bottomPanel;
    /**
     * Both colors are computed in applyStatusBarTint: panelColor tints the bottom panel and
     * darkColor becomes the status bar color.
     */
    private int panelColor;
    private int darkColor;
    private RelativeLayout container;

    private ProgressWheel downloadProgressWheel;
    private ProgressWheel applyProgressWheel;

    private LinearLayout downloadProgressLayout;
    private LinearLayout downloadDoneLayout;
    private LinearLayout downloadLayout;
    private LinearLayout applyProgressLayout;
    private LinearLayout applyDoneLayout;
    private LinearLayout applyLayout;
    LottieAnimationView loaderAnimation;
    LottieAnimationView successAnimation;

    private TextView downloadProgressText;
    private TextView applyProgressText;
    private Button followButton;
    private CircleImageView userAvatar;
    private RelativeLayout userLayout;
    private int commentCount;

    Toolbar toolbar;

    /**
     * Latest DownloadTask started. onPostExecute clears it and onDestroy cancels whatever is still
     * held.
     */
    DownloadTask downloadTask;
    private SimpleExoPlayer player;

    /**
     * Set and cleared by serviceConnection as the bound billing service connects and disconnects.
     */
    IInAppBillingService billingService;
    ServiceConnection serviceConnection;
    private BillingProcessor billingProcessor;
    private boolean billingUnavailable;

    GoogleRewardedAd rewardedAd;
    /**
     * Action to replay after an ad: 5001 share, 5002 download, 5003 apply. resumePendingAction
     * does nothing for any other value, such as 0.
     */
    private int pendingAdAction;

    Button popUpButton;

    /**
     * Set to this in the constructor and used as the Context inside anonymous listeners, where
     * "this" would name the listener.
     */
    Activity hostActivity;
    /**
     * Last premium dialog built by showPremiumDialog; its two button handlers dismiss it through
     * this field.
     */
    AlertDialog dialog = null;

    /**
     * Thresholds for formatCount. floorEntry returns the largest key not above a value, so
     * 2_500_000 maps to 1_000_000 and "M".
     */
    private static final NavigableMap<Long, String> COUNT_SUFFIXES =
            new TreeMap<>();
    static {
        COUNT_SUFFIXES.put(1_000L, "k");
        COUNT_SUFFIXES.put(1_000_000L, "M");
        COUNT_SUFFIXES.put(1_000_000_000L, "G");
        COUNT_SUFFIXES.put(1_000_000_000_000L, "T");
        COUNT_SUFFIXES.put(1_000_000_000_000_000L, "P");
        COUNT_SUFFIXES.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * serviceConnection is created here, before onCreate runs, because setupBilling binds with it
     * and onDestroy unbinds the same object.
     */
    public VideoActivity() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the raw binder in the billing AIDL interface.
                billingService = IInAppBillingService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };
        hostActivity = this;
    }

    /**
     * Reads the favourites list stored under "favorite", scans it for this videoId, and either
     * appends a snapshot built from the fields or removes the match. The whole list is then
     * written back and the icon flipped. If duplicates exist, favIndex ends on the last match, so
     * one click removes only that one entry.
     */
    private void toggleFavorite() {
        List<Wallpaper> favorites = Hawk.get("favorite");
        Boolean favorited = false;
        // Hawk returns null before anything has been stored, so an empty list stands in for it.
        if(favorites == null) favorites = new ArrayList<>();
        int favIndex = -1;
        for (int i = 0; i < favorites.size(); i++) {
            // videoId is boxed for the equals call, which compares the ids by value and not by
            // reference.
            if (favorites.get(i).getId().equals(videoId)) {
                favorited = true;
                favIndex = i;
            }
        }
        if (!favorited) {
            Wallpaper favorite = new Wallpaper();
            favorite.setId(this.videoId);
            favorite.setTitle(this.videoTitle);
            favorite.setDescription(this.videoDescription);
            // The extra arrived without "#" and readIntentExtras added one, so stripping it keeps
            // the stored color in the same form as the extra.
            favorite.setColor(this.videoColor.replace("#", ""));
            favorite.setComment(this.commentsEnabled);
            favorite.setComments(this.commentCount);
            favorite.setCreated(this.createdDate);
            favorite.setShares(this.sharesCount);
            favorite.setViews(this.viewsCount);
            favorite.setSets(this.setsCount);
            favorite.setDownloads(this.downloadsCount);
            favorite.setSize(this.videoSize);
            favorite.setResolution(this.videoResolution);
            favorite.setType(this.videoType);
            favorite.setExtension(this.fileExtension);
            favorite.setOriginal(this.videoUrl);
            favorite.setImage(this.imageUrl);
            favorite.setThumbnail(this.thumbnailUrl);
            favorite.setKind(this.kind);
            favorite.setTags(this.tags);
            favorite.setUserimage(this.userImageUrl);
            favorite.setUsername(this.userName);
            favorite.setUserid(this.userId);
            favorite.setPremium(this.premium);
            favorite.setReview(this.reviewed);
            favorites.add(favorite);
            // Hawk stores the list as one value, so the complete list is written back after each
            // change.
            Hawk.put("favorite", favorites);
            favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_done));
        } else {
            favorites.remove(favIndex);
            Hawk.put("favorite", favorites);
            favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_empty));
        }
    }

    /**
     * Same scan as toggleFavorite without changing the list. It only chooses between the filled
     * and the empty heart, so it must run after bindViews has set favoriteIcon.
     */
    private void updateFavoriteIcon() {
        List<Wallpaper> favorites = Hawk.get("favorite");
        Boolean favorited = false;
        if(favorites == null) favorites = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getId().equals(videoId)) {
                favorited = true;
            }
        }
        if (favorited) {
            favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_done));
        } else {
            favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_empty));
        }
    }

    /**
     * Shortens a count to at most one decimal with a unit suffix. 1_234 gives "1.2k", 15_000 gives
     * "15k", 1_000_000 gives "1M" and -2_500 gives "-2.5k". Values under 1000 come back unchanged.
     */
    public static String formatCount(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        // Negative numbers are formatted by magnitude with a leading minus sign; the MIN_VALUE
        // guard above keeps the negation from overflowing.
        if (value < 0) return "-" + formatCount(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        // Never null here, since value is at least 1000 and 1000 is the smallest key.
        Map.Entry<Long, String> e = COUNT_SUFFIXES.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one extra digit: 1_234 / (1000 / 10) = 12, meaning
        // 1.2k.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // A decimal is shown only below 10 units and only when it is not zero: 12 becomes "1.2k",
        // while 10 becomes "1k" and 150 becomes "15k".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        // Integer division drops the extra digit for the whole-number case, so 150 / 10 prints 15.
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Returns true when the caller should run the action now, and false when an interstitial is on
     * screen. In that case pendingAdAction holds the action, and the ad's close callback replays
     * it through resumePendingAction. Action 5002 (download) counts in rewardClickCount; every other
     * id shares applyClickCount. An ad is due when the counter is 0 or equals its interval. Showing
     * it resets the counter to 1; otherwise the counter grows by step. With an interval of
     * 3 and a step of 1, ads fall on clicks 1, 4 and 7. A step of 0, as share passes, leaves the
     * counter where it is.
     */
    private boolean showAdIfNeeded(int actionId, int step) {
        // Stays false whenever an ad is shown, so the caller returns and the close callback runs
        // the action instead.
        boolean proceed = false;

        // The unbraced if/else binds each whole inner if/else, so download uses only the reward
        // counters and everything else uses only the apply counters.
        if(actionId == 5002) // 5002 => download
            if(App.rewardClickCount == 0 || App.rewardClickCount == App.rewardClickMax) {
                // The ad must belong to the active provider and be loaded. An unloaded due ad
                // falls through to proceed without resetting the counter, so it is still due on
                // the next click.
                if (App.adProvider == AdProvider.ADMOB && App.interstitialAd.isLoaded()) {
                    App.interstitialAd.show();
                    pendingAdAction = actionId;
                    App.rewardClickCount = 1;
                } else if (App.adProvider == AdProvider.FACEBOOK && App.facebookInterstitialAd.isLoaded()) {
                    App.facebookInterstitialAd.show();
                    pendingAdAction = actionId;
                    App.rewardClickCount = 1;
                } else {
                    //Ad not loaded for some reason lets simply proceed
                    proceed = true;
                }
            } else {
                proceed = true;
                // Only clicks that show no ad advance the counter, which is how it climbs from 1
                // back to the maximum.
                App.rewardClickCount += step;
            }
        else
            if(App.applyClickCount == 0 || App.applyClickCount == App.applyClickMax) {
                if (App.adProvider == AdProvider.ADMOB && App.interstitialAd.isLoaded()) {
                    App.interstitialAd.show();
                    pendingAdAction = actionId;
                    App.applyClickCount = 1;
                } else if (App.adProvider == AdProvider.FACEBOOK && App.facebookInterstitialAd.isLoaded()) {
                    App.facebookInterstitialAd.show();
                    pendingAdAction = actionId;
                    App.applyClickCount = 1;
                } else {
                    //Ad not loaded for some reason lets simply proceed
                    proceed = true;
                }
            } else {
                proceed = true;
                // With step 0 from share, this leaves applyClickCount unchanged, so sharing never
                // moves apply toward its next ad.
                App.applyClickCount += step;
            }

        return proceed;
    }

    /**
     * Builds the same name that DownloadTask writes, title with "/" as "_", then "_", id, "." and
     * extension, so a file left by an earlier download shows the done state at once. Title "A/B",
     * id 7 and "mp4" give "A_B_7.mp4" under the download folder.
     */
    private void checkDownloaded() {
        String downloadedFileName = videoTitle.replace("/", "_") + "_" + videoId + "." + fileExtension;
        File file = new File(Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.DownloadFolder) + downloadedFileName);
        // Only switches to the done state; when the file is missing, the layouts keep whatever the
        // layout file sets.
        if (file.exists()) {
            downloadProgressLayout.setVisibility(View.GONE);
            downloadDoneLayout.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server whether the viewer follows the uploader and sets the button text from the
     * answer.
     */
    private void loadFollowState() {
        AppPreferences preferences = new AppPreferences(getApplicationContext());

        // -1 stands for a logged-out viewer and is sent to getUser as such.
        Integer viewerId = -1;
        // Only a logged-in viewer has the button disabled during the request; onFailure or
        // onResponse turns it back on.
        if (preferences.getStatus ("LOGGED").equals("TRUE")) {
            followButton.setEnabled (false);
            //Retrieve user's id
            viewerId = Integer.parseInt(preferences.getStatus("ID_USER"));
        }
        //Do not allow users to follow themselves
        if(viewerId != this.userId) followButton.setVisibility(View.VISIBLE);

        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<ApiResponse> call = service.getUser(this.userId, viewerId);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                followButton.setEnabled (true);
            }

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if (response.isSuccessful()) {
                    // Scans the returned name/value pairs for the one named "follow"; a value of
                    // "true" means already following.
                    for (int i = 0; i < response.body().getValues().size(); i++) {
                        if(response.body().getValues().get(i).getName().equals("follow")) {
                            followButton.setText(response.body().getValues().get(i).getValue().equals("true") ? "UnFollow" : "Follow");
                        }
                    }
                }

                // Runs for unsuccessful responses too, so the button never stays disabled after an
                // answer.
                followButton.setEnabled (true);
            }
        });
    }
    /**
     * Places an AdMob banner in the shared ad container, relative_layout_ads.
     */
    private void showAdmobBanner() {
        new GoogleBannerAd(this, (FrameLayout) findViewById(R.id.relative_layout_ads));
    }

    /**
     * Only hooks the close callback; showing the app-wide interstitial is left to showAdIfNeeded,
     * and onDestroy clears the hook.
     */
    private void loadAdmobInterstitial() {
        App.interstitialAd.setOnClosed(this::resumePendingAction);
    }

    /**
     * Binds the Play billing service into billingService and creates a BillingProcessor whose
     * handler refreshes owned purchases after each event. A completed purchase replaces this
     * screen with MainActivity.
     */
    private void setupBilling() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; onDestroy must unbind with the same
        // serviceConnection.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        BillingProcessor.isIabServiceAvailable(this); //checks Google Play's in-app billing service
        billingProcessor = new BillingProcessor(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqSHWLJVc+wHx5z181snXmmaacDiAQBTwfkh68zcTvxUaktTWBusXpOS8ySxRdNo1UDrCdBqnJJZ4MRrYDGeuKUFcWTe/8vMuqoQqLMoLFjXhLj+8D+2qF+xLWjwt164J9M88RD+5SRB4+lTHM4uIOuvHA4TlcQ6RqDXDnMFdOXliU2YR2zEo3TUE/IJZykHmSd4YpPy0kTbY612Yur6lqLOQcMTAqdQuGL1SBTNtSt8z2u7ZcaHoyRi3GOzdEV0lKLpUR1umiB+pDYI0opc9jAyH3kW5NjL6tmNdDH4gIDDW79KMGc1ize9SL8NcQwIGLNjTR249gc1ODVPlASGrdwIDAQAB", noPayload, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // After a purchase the user is sent to MainActivity, and this activity finishes.
                Intent intent = new Intent(VideoActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                releaseBilling();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                billingUnavailable = true;
                releaseBilling();
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
                // Logs the ids of owned one-time products and then of owned subscriptions under
                // the "iabv3" tag.
                List<String> purchases = billingProcessor.listOwnedProducts();
                Iterator<String> iterator = purchases.iterator();
                while (iterator.hasNext()) {
                    Log.d("iabv3", "Owned Managed Product: " + iterator.next());
                }

                List<String> subscriptions = billingProcessor.listOwnedSubscriptions();
                iterator = subscriptions.iterator();
                while (iterator.hasNext()) {
                    Log.d("iabv3", "Owned Subscription: " + iterator.next());
                }

                releaseBilling();
            }
        });
        // Asks the library to refresh owned purchases from Google once setup has been requested.
        billingProcessor.loadOwnedPurchasesFromGoogle();
    }

    /**
     * Derives the bottom panel and status bar colors from fixed black constants. The panel
     * channels are scaled by 0.7 and the status bar channels by 0.6, each capped at 255.
     * "#00000000" has alpha 0, so panelColor is fully transparent, while "#000000" parses as
     * opaque, so darkColor is opaque black.
     */
    private void applyStatusBarTint() {
        //darkened color for the bottom panel
        int alpha = Color.alpha(Color.parseColor("#00000000"));
        int red   = Math.round(Color.red(Color.parseColor("#00000000")) * 0.7f);
        int green = Math.round(Color.green(Color.parseColor("#00000000")) * 0.7f);
        int blue  = Math.round(Color.blue(Color.parseColor("#00000000")) * 0.7f);
        panelColor = Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));

        //alter status bar color
        int alpha2 = Color.alpha(Color.parseColor("#000000"));
        int red2   = Math.round(Color.red(Color.parseColor("#000000")) * 0.6f);
        int green2 = Math.round(Color.green(Color.parseColor("#000000")) * 0.6f);
        int blue2  = Math.round(Color.blue(Color.parseColor("#000000")) * 0.6f);
        darkColor = Color.argb(alpha2, Math.min(red2, 255), Math.min(green2, 255), Math.min(blue2, 255));

        // Runs after onCreate has set the semi-transparent status bar, so on Lollipop and later
        // this darkColor replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(darkColor);
        }
    }

    /**
     * Copies every extra into fields. getExtras must not be null here. Missing string extras
     * become null and missing int or boolean extras become 0 or false.
     */
    private void readIntentExtras() {
        //Fetch variables from intent
        Bundle extras = getIntent().getExtras();

        this.sourceScreen = extras.getString("from");
        this.videoId = extras.getInt("id");
        // The extra carries the color without "#", so one is added for Color.parseColor.
        this.videoColor = "#" + extras.getString("color");
        this.videoTitle = extras.getString("title");
        this.videoDescription = extras.getString("description");
        String extension = extras.getString("extension");
        // Slashes in the extension are replaced so it cannot add folder levels to saved file
        // names; a missing extension stays null.
        this.fileExtension = extension != null ? extension.replace("/", "_") : null;
        this.videoSize = extras.getString("size");
        this.videoResolution = extras.getString("resolution");
        this.createdDate = extras.getString("created");
        this.setsCount = extras.getInt("sets");
        this.viewsCount = extras.getInt("views");
        this.sharesCount = extras.getInt("shares");
        this.downloadsCount = extras.getInt("downloads");
        this.videoType = extras.getString("type");
        this.userId = extras.getInt("userid");
        this.userName = extras.getString("username");
        this.userImageUrl = extras.getString("userimage");
        this.trustedUser = extras.getBoolean("trusted");
        this.commentCount = extras.getInt("comments");
        this.commentsEnabled = extras.getBoolean("comment");
        this.videoUrl = extras.getString("original");
        this.thumbnailUrl = extras.getString("thumbnail");
        this.imageUrl = extras.getString("image");
        this.tags = extras.getString("tags");
        this.premium = extras.getBoolean("premium");
        this.reviewed = extras.getBoolean("review");
        this.kind = extras.getString("kind");
    }

    /**
     * Wires every button on the screen: share, apply, favourite, uploader profile, follow,
     * download and the sliding panel arrow.
     */
    private void setupClickListeners() {
        successAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The success animation hides itself once it finishes, so hideApplyLoading only
                // has to start it.
                successAnimation.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Share and apply use method references; their gating logic lives in onShareClick and
        // onApplyClick.
        shareButton.setOnClickListener(this::onShareClick);

        applyLayout.setOnClickListener(this::onApplyClick);

        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the uploader's profile with the id, name, trusted flag and image URL taken
                // from this video's extras.
                Intent intent = new Intent(VideoActivity.this, UserActivity.class);
                intent.putExtra("id", userId);
                intent.putExtra("name", userName);
                intent.putExtra("trusted", trustedUser);
                intent.putExtra("image", userImageUrl);
                startActivity(intent);
            }
        });

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as share: subscribers download at once, premium non-subscribers go to
                // SubscriptionActivity, and free items may show an interstitial first.
                boolean subscribed = isSubscribed();

                if(!subscribed) {
                    if(!premium) {
                        // Step 1 counts this click toward the next download ad. A false return
                        // means an ad is now on screen and resumePendingAction will run the
                        // download when it closes.
                        if(showAdIfNeeded(5002, 1) == false)
                            return;
                    } else {
                        Intent intent = new Intent(hostActivity, SubscriptionActivity.class);
                        startActivity(intent);
                        return;
                    }
                }

                // Do the action only when no ad is shown
                downloadTask = new DownloadTask();
                // "40000" marks a plain download, so DownloadTask's onPostExecute counts it
                // instead of sharing. The thread pool lets it run alongside other AsyncTasks.
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl, videoTitle, fileExtension, "40000");
            }
        });

        final SlidingUpPanelLayout mLayout = findViewById(R.id.sliding_layout);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("onPanelSlide", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The arrow points one way when collapsed (270 degrees) and the other way when
                // expanded (90 degrees); intermediate states leave it as it is.
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    View v = findViewById(R.id.ivOpen);
                    v.setRotation(270);
                }
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    View v = findViewById(R.id.ivOpen);
                    v.setRotation(90);
                }
            }
        });
    }

    /**
     * Puts a Facebook banner's view into the same container the AdMob banner uses.
     */
    private void showFacebookBanner() {
        FacebookBannerAd facebookBannerAd = new FacebookBannerAd(this);
        FrameLayout frameLayout = findViewById(R.id.relative_layout_ads);
        frameLayout.addView(facebookBannerAd.detachAdView());
    }

    private void loadFacebookInterstitial() {
        // The close callback replays pendingAdAction, which is what makes a deferred share,
        // download or apply happen.
        App.facebookInterstitialAd.setOnClosed(this::resumePendingAction);

        // An interstitial is due on this open when screenChangeCount reaches screenChangeMax; otherwise the
        // counter only advances. screenChangeCount is reset to 1 only when the ad was loaded and shown, so
        // a due but unloaded ad is tried again on the next open.
        if (App.screenChangeCount == App.screenChangeMax) {
            //Show the ad after a one second delay
            new Handler().postDelayed(this::showInterstitialAfterDelay, 1000);
        } else {
            App.screenChangeCount++;
        }
    }

    private void bindViews() {
        // Looks up every view field. It must run before populateViews, setupClickListeners,
        // loadFollowState and checkDownloaded, which all use these fields.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // An empty title leaves only the up arrow on the toolbar; onOptionsItemSelected handles
        // android.R.id.home.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        downloadProgressWheel = findViewById(R.id.progress_wheel_video_activity_download_progress);
        downloadProgressText = findViewById(R.id.text_view_video_activity_download_progress);

        applyProgressWheel = findViewById(R.id.progress_wheel_video_activity_apply_progress);
        applyProgressText = findViewById(R.id.text_view_video_activity_apply_progress);
        applyDoneLayout = findViewById(R.id.linear_layout_wallpapar_activity_done_apply);
        applyLayout = findViewById(R.id.linear_layout_video_activity_apply);

        downloadLayout = findViewById(R.id.linear_layout_video_activity_download);
        downloadDoneLayout = findViewById(R.id.linear_layout_wallpapar_activity_done_download);

        applyProgressLayout = findViewById(R.id.linear_layout_wallpapar_activity_apply_progress);
        downloadProgressLayout = findViewById(R.id.linear_layout_wallpapar_activity_download_progress);

        loaderAnimation = findViewById(R.id.lavLoader);
        successAnimation = findViewById(R.id.lavSuccess);

        userLayout = findViewById(R.id.relative_layout_video_activity_user);

        sharesCountText = findViewById(R.id.text_view_video_activity_shares_count);
        viewsCountText = findViewById(R.id.text_view_video_activity_views_count);
        downloadsCountText = findViewById(R.id.text_view_video_activity_downloads_count);
        setsCountText = findViewById(R.id.text_view_video_activity_sets_count);
        resolutionText = findViewById(R.id.text_view_video_activity_resolution);
        typeText = findViewById(R.id.text_view_video_activity_type);
        createdText = findViewById(R.id.text_view_video_activity_created);
        sizeText = findViewById(R.id.text_view_video_activity_size);
        followButton = findViewById(R.id.button_video_activity_follow_user);
        userNameText = findViewById(R.id.text_view_video_activity_name_user);
        trustedIcon = findViewById(R.id.image_view_video_activity_trusted);
        userAvatar = findViewById(R.id.circle_image_view_video_activity_user);
        favoriteLayout = findViewById(R.id.linear_layout_video_activity_favorite);
        descriptionText = findViewById(R.id.text_view_video_activity_description);
        titleText = findViewById(R.id.text_view_video_activity_title);
        bottomPanel = findViewById(R.id.relative_activity_video_layout_panel_bottom);
        container = findViewById(R.id.relative_layout_video_activity_container);
        shareButton = findViewById(R.id.image_view_video_activity_btn_share);
        videoImage = findViewById(R.id.image_view_video_activity_image);
        favoriteIcon = findViewById(R.id.image_view_video_activity_fav);
    }

    /**
     * Fills text views from the extras, loads the avatar, blurs the thumbnail into the background
     * image and sets background colors. Counts pass through formatCount, so 1500 shares read "1.5k
     * Shares".
     */
    private void populateViews() {
        titleText.setText(videoTitle);
        sharesCountText.setText(formatCount(sharesCount)+" Shares");
        downloadsCountText.setText(formatCount(downloadsCount)+" Downloads");
        viewsCountText.setText(formatCount(viewsCount)+" Views");
        setsCountText.setText(formatCount(setsCount)+" Applied");
        typeText.setText(videoType);
        resolutionText.setText(videoResolution);
        sizeText.setText(videoSize);
        createdText.setText(createdDate);
        userNameText.setText(userName);
        // The avatar skips the disk cache and shows the profile drawable both while loading and on
        // error.
        Glide.with(hostActivity).load(userImageUrl).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.profile).placeholder(R.drawable.profile).into(userAvatar);

        // trustedUser unboxes here; it is never null after readIntentExtras.
        if(trustedUser == true) {
            trustedIcon.setVisibility(View.VISIBLE);
        } else {
            trustedIcon.setVisibility(View.GONE);
        }

        // The description view is shown only for non-empty text; otherwise it keeps the visibility
        // the layout gives it.
        if (videoDescription != null && !videoDescription.isEmpty()) {
            descriptionText.setText(videoDescription);
            descriptionText.setVisibility(View.VISIBLE);
        }

        // Loads the thumbnail as a Bitmap with submit(), which has no view target. The listener
        // blurs the image with radius 50 into videoImage and returns true, telling Glide the
        // result was handled. onLoadFailed returns false, so Glide's default failure handling
        // still runs.
        Glide.with(hostActivity)
                .asBitmap()
                .load(thumbnailUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                        Blurry.Composer composer = Blurry.with(getApplicationContext());
                        composer.radius(50);
                        composer.from(resource)
                                .into(videoImage);
                        return true;
                    }
                })
                .submit();

        //set background color
        container.setBackgroundColor(Color.parseColor(videoColor));
        // Depends on applyStatusBarTint having computed panelColor first.
        bottomPanel.setBackgroundColor(panelColor);
    }

    /**
     * Builds a muted ExoPlayer without controls that streams videoUrl on an endless loop. onResume
     * calls it whenever player is null, which covers both the first start and any return after
     * onPause released the player.
     */
    private void initPlayer() {
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        playerView = findViewById(R.id.video_view);
        playerView.setPlayer(player);
        playerView.setControllerHideOnTouch(true);
        playerView.setUseController(false);
        // Volume 0 keeps the preview silent.
        player.setVolume(0);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "CloudinaryExoplayer"));

        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        Uri mp4VideoUri = Uri.parse(videoUrl);
        // The two null arguments mean no event handler or listener for source events.
        ExtractorMediaSource videoSource = new ExtractorMediaSource(mp4VideoUri, dataSourceFactory,
                extractorsFactory, null, null);

        // LoopingMediaSource repeats the clip without limit.
        LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);

        player.prepare(loopingSource);
        // Starts playback as soon as enough data is buffered.
        player.setPlayWhenReady(true);

        player.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The player view is revealed only once a frame is ready.
                if (playbackState == Player.STATE_READY) {
                    playerView.setVisibility(View.VISIBLE);
                }
                // If playback ever reaches the end state, repeat-one mode restarts the clip.
                if(playbackState == Player.STATE_ENDED)
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
        });
    }

    /**
     * Share gating. Step 0 means a share never advances applyClickCount, but it still shows an ad
     * when the shared counter is already due.
     */
    private void onShareClick(View v) {
        boolean subscribed = isSubscribed();
        if(!subscribed) {
            if(!premium) {
                if (showAdIfNeeded(5001, 0) == false) // Ad is currently visible, so don't bother!
                    return;
            } else {
                Intent intent = new Intent(hostActivity, SubscriptionActivity.class);
                startActivity(intent);
                return;
            }
        }
        downloadTask = new DownloadTask();
        // "40001" tells DownloadTask to open the share chooser once the file is saved.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl, videoTitle, fileExtension, "40001");
    }

    /**
     * Apply gating. Free items may show an interstitial first, while premium items for
     * non-subscribers open the premium dialog instead.
     */
    private void onApplyClick(View v) {
        boolean subscribed = isSubscribed();
        boolean proceed = true;

        if (!subscribed) {
            if (!premium) {
                proceed = showAdIfNeeded(5003, 1);
            } else {
                proceed = false;
                // Set before the dialog opens, so finishing a rewarded ad from the dialog resumes
                // the apply through resumePendingAction.
                pendingAdAction = 5003;
                showPremiumDialog();
            }
        }

        // Runs only when no ad or dialog took over the action.
        if(proceed)
            startApplyFlow();
    }

    /**
     * Posted one second after the screen opens, and only for the Facebook interstitial.
     * pendingAdAction 0 makes its close callback replay nothing, and the counter restarts at 1
     * only when the ad was shown.
     */
    private void showInterstitialAfterDelay() {

        if (App.facebookInterstitialAd.isLoaded()) {
            App.facebookInterstitialAd.show();
            pendingAdAction = 0;
            App.screenChangeCount = 1;
        }
    }

    private void onSubscribeClick(View v) {
        // The dialog field holds the dialog whose button was tapped, so it is closed before
        // leaving.
        dialog.dismiss();

        Intent intent = new Intent(hostActivity, SubscriptionActivity.class);
        hostActivity.startActivity(intent);
    }

    /**
     * Only AdMob has a rewarded ad here. When it finishes, initRewardedAd's callback replays
     * pendingAdAction (5003 when it came from onApplyClick).
     */
    private void onWatchAdClick(View v) {
        dialog.dismiss();

        if(App.adProvider == AdProvider.ADMOB)
            if(rewardedAd.isLoaded())
                rewardedAd.show();
    }

    /**
     * Replays the action an ad interrupted, rebuilding the same DownloadTask or apply flow the
     * click would have started.
     */
    private void resumePendingAction() {
        switch (pendingAdAction) {
            case 5001: { // Share
                downloadTask = new DownloadTask();
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl, videoTitle, fileExtension, "40001");
                break;
            }
            case 5002: { // Download
                try {
                    // For downloads, stops the preview player if it is not playing. Any exception
                    // is logged so the download still starts.
                    if(player != null && !player.isPlaying())
                        player.stop();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                downloadTask = new DownloadTask();
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl, videoTitle, fileExtension, "40000");
                break;
            }
            case 5003: { // Apply
                startApplyFlow();
                break;
            }
        }
    }

    /**
     * Subscribers get no ads. Like isSubscribed, any status other than "FALSE" counts as
     * subscribed. Otherwise it shows the active provider's banner and hooks whichever app-wide
     * interstitial and rewarded ads exist.
     */
    private void loadAds() {
        AppPreferences preferences = new AppPreferences(getApplicationContext());

        if(!preferences.getStatus("SUBSCRIBED").equals("FALSE"))
            return;

        if(App.adProvider == AdProvider.ADMOB) {
            showAdmobBanner();

            if(App.interstitialAd != null)
                loadAdmobInterstitial();

            // rewardedAd stays null when App.rewardedAd is null, which showPremiumDialog checks
            // before showing its watch-ad button.
            if(App.rewardedAd != null)
                initRewardedAd();
        }

        if(App.adProvider == AdProvider.FACEBOOK) {
            showFacebookBanner();

            if(App.facebookInterstitialAd != null)
                loadFacebookInterstitial();
        }
    }

    private void openPopUp(){
        // Opens PopUpWindow; wired to button2 in onCreate.
        Intent i = new Intent(this, PopUpWindow.class);
        startActivity(i);
    }
    /**
     * Builds the premium dialog from dialog_premium_popup, with a subscribe button and a watch-ad
     * button, and keeps it in dialog so either handler can dismiss it.
     */
    private void showPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        View convertView = hostActivity.getLayoutInflater().inflate(R.layout.dialog_premium_popup, null);
        builder.setView(convertView);
        Button btnSubscribe = (Button) convertView.findViewById(R.id.btnSubscribe);
        btnSubscribe.setOnClickListener(this::onSubscribeClick);
        Button btnWatchAd = (Button) convertView.findViewById(R.id.btnWatchAd);

        // The watch-ad button is made visible only for AdMob with a loaded ad in rewardedAd.
        // Facebook always hides it.
        if(App.adProvider == AdProvider.ADMOB) {
            if(rewardedAd != null && rewardedAd.isLoaded())
                btnWatchAd.setVisibility(View.VISIBLE);
        }

        if(App.adProvider == AdProvider.FACEBOOK)
            btnWatchAd.setVisibility(View.GONE);

        btnWatchAd.setOnClickListener(this::onWatchAdClick);

        // The field is replaced on each call, so it always points at the newest dialog.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Swaps the success animation for the looping loader while an apply download runs.
     */
    private void showApplyLoading() {
        successAnimation.setVisibility(View.GONE);
        loaderAnimation.setVisibility(View.VISIBLE);
        successAnimation.cancelAnimation();
        loaderAnimation.playAnimation();
    }

    /**
     * Swaps the loader back out and plays the success animation, which hides itself when done.
     */
    private void hideApplyLoading() {
        loaderAnimation.setVisibility(View.GONE);
        loaderAnimation.cancelAnimation();
        successAnimation.setVisibility(View.VISIBLE);
        successAnimation.playAnimation();
    }

    /**
     * Reloads owned purchases from Google; the billing handler calls this after each of its
     * events.
     */
    private void releaseBilling() {
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        billingProcessor.loadOwnedPurchasesFromGoogle();
    }

    /**
     * Counts one download per video per device. The preference key, for example "42_download" for
     * id 42, is set to "true" before the request is sent, so a later download never sends the
     * request again even if this one fails. On success the server's new total replaces the label.
     */
    public void incrementDownloadCount() {
        AppPreferences preferences = new AppPreferences(this);
        if(!preferences.getStatus(videoId+"_download").equals("true")) {
            preferences.setString (videoId+"_download", "true");
            ApiService service = ApiClient.getClient().create(ApiService.class);
            Call<Integer> call = service.addDownloadCount(videoId);
            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if(response.isSuccessful()) {
                        // response.body() is the server's updated total, shown in the same "x
                        // Downloads" form as populateViews.
                        downloadsCountText.setText(formatCount(response.body())+" Downloads");
                    }
                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {}
            });
        }
    }

    /**
     * Same once-per-device scheme with the key "<id>_set". startApplyFlow calls it as soon as
     * ApplyTask starts, before the file is saved.
     */
    public void incrementSetCount() {
        AppPreferences preferences = new AppPreferences(this);
        if(!preferences.getStatus(videoId+"_set").equals("true")) {
            preferences.setString (videoId+"_set", "true");
            ApiService service = ApiClient.getClient().create(ApiService.class);
            Call<Integer> call = service.addSetCount(videoId);
            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if(response.isSuccessful()) {
                        setsCountText.setText(formatCount(response.body())+" Applied");
                    }
                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {}
            });
        }
    }

    /**
     * Same once-per-device scheme with the key "<id>_share". shareVideo calls it after opening the
     * chooser, whether or not the user picks a target.
     */
    public void incrementShareCount() {
        AppPreferences preferences = new AppPreferences(this);
        if(!preferences.getStatus(videoId+"_share").equals("true")) {
            preferences.setString (videoId+"_share", "true");
            ApiService service = ApiClient.getClient().create(ApiService.class);
            Call<Integer> call = service.addShareCount(videoId);
            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if(response.isSuccessful()) {
                        sharesCountText.setText(formatCount(response.body())+" Shares");
                    }
                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {}
            });
        }
    }

    /**
     * Same once-per-device scheme with the key "<id>_view". onCreate calls it, so only the first
     * opening of a video on a device counts.
     */
    public void incrementViewCount() {
        AppPreferences preferences = new AppPreferences(this);
        if(!preferences.getStatus(videoId+"_view").equals("true")) {
            preferences.setString (videoId+"_view", "true");
            ApiService service = ApiClient.getClient().create(ApiService.class);
            Call<Integer> call = service.addViewCount(videoId);
            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if(response.isSuccessful()) {
                        viewsCountText.setText(formatCount(response.body())+" Views");
                    }
                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {}
            });
        }
    }

    /**
     * Any stored status other than exactly "FALSE" counts as subscribed.
     */
    public boolean isSubscribed() {
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        return !preferences.getStatus("SUBSCRIBED").equals("FALSE");
    }

    /**
     * Downloads a video to the download folder in the background. Parameters are URL, title,
     * extension and action code ("40001" share, anything else download). onPostExecute then shares
     * the file or counts the download.
     */
    class DownloadTask extends AsyncTask<Object, String, String> {
        /**
         * Stays null unless the whole file was written and closed, which is how onPostExecute
         * tells success from failure.
         */
        private String downloadedPath;
        // the file being written, until it is complete
        private File partialFile;
        private String actionType;
        // last progress value shown to the user
        private String lastProgress = "-100";

        /**
         * True only for a path that exists and is a directory.
         */
        public boolean isExistingDirectory(String path) {
            File file = new File(path);

            return file.exists() && file.isDirectory();
        }

        @Override
        protected String doInBackground(Object... params) {
            int count;
            try {
                //params are (videoUrl, videoTitle, extension, type of action)
                URL url = new URL((String) params[0]);
                //the title may contain "/", which is replaced below
                String title = (String) params[1];
                //the file extension
                String extension = (String) params[2];

                //type of request (share or download)
                actionType = (String) params[3];

                //get the size of the file to download
                URLConnection connection = url.openConnection();
                // Identity encoding asks the server not to compress the body, so the reported
                // content length matches the bytes read for the progress figure.
                connection.setRequestProperty("Accept-Encoding", "identity");

                connection.connect();


                int lenghtOfFile = connection.getContentLength();

                Log.v("lenghtOfFile", "" + lenghtOfFile);
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                //Create the download folder if it doesn't exist
                String path = Environment.getExternalStorageDirectory().toString()
                        + getResources().getString(R.string.DownloadFolder);   // Full path to where it's being downloaded at
                // mkdirs creates any missing parent folders along with the download folder.
                if(!isExistingDirectory(path)){
                    File file = new File(path);
                    file.mkdirs();
                    file.mkdir();
                }

                // Same naming as checkDownloaded: title "A/B", id 7 and extension "mp4" give
                // "A_B_7.mp4".
                File target = new File(path + title.replace("/", "_") + "_" + videoId + "." + extension);
                OutputStream output = new FileOutputStream(target);
                // Remembered until the copy finishes, so the catch block can delete a half-written
                // file.
                partialFile = target;

                byte data[] = new byte[1024];

                long total = 0;

                // Copies in 1 KB chunks and publishes a percentage after each one: 512_000 of
                // 2_048_000 bytes gives 25. onProgressUpdate ignores repeats of the same value.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Cleared only after both streams close, so a finished file is never deleted.
                partialFile = null;

                String downloadedFileName = path + title.replace("/", "_") + "_" + videoId + "." + extension;

                downloadedPath = downloadedFileName;

                // Registers the new file with the media scanner; the completion callback does
                // nothing.
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{downloadedFileName}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                //Here lets make a refresh to the system file directory
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat and later a single-file scan broadcast is sent for the saved path;
                    // older versions broadcast a remount of the whole external storage.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File share = new File(path+title.replace("/", "_")+ "_" + videoId + "." + extension);//path of the current file that need to be updated.
                    intent.setData(Uri.fromFile(share));
                    sendBroadcast(intent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            } catch (Exception e) {
                Log.v("exdownload", e.getMessage());
                // A partly written file would read as downloaded on the next visit.
                if (partialFile != null)
                    partialFile.delete();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Cleared so onDestroy does not cancel a task that has already finished.
            downloadTask = null;
            // downloadedPath stays null when doInBackground threw: the download button comes back
            // with the error, and nothing is shared or counted.
            if (downloadedPath == null) {
                downloadLayout.setVisibility(View.VISIBLE);
                downloadProgressLayout.setVisibility(View.GONE);
                Toaster.make(getApplicationContext(), getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
                return;
            }
            // Shows the done state, then a Timer puts the download button back after two seconds.
            downloadDoneLayout.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.GONE);
            downloadProgressLayout.setVisibility(View.GONE);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, and views may only change on the
                    // UI thread, hence runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadDoneLayout.setVisibility(View.GONE);
                            downloadLayout.setVisibility(View.VISIBLE);
                            downloadProgressLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }, 2000);
            // "40001" shares the saved file; every other code counts as a download.
            switch (actionType) {
                //For share
                case "40001":
                    if (downloadedPath != null)
                        shareVideo(downloadedPath);
                    break;

                //for download
                default:
                    incrementDownloadCount(); // increase on click
                    break;
            }
        }

        /**
         * Updates the wheel and label only when the percentage changes. Any parse or view error is
         * swallowed so the download keeps going.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            try {
                if(!progress[0].equals(lastProgress)) {
                    lastProgress = progress[0];
                    float f = Float.parseFloat(progress[0]);
                    Log.v("download", progress[0]+"%");
                    // The wheel takes a fraction, so 25 percent becomes 0.25.
                    downloadProgressWheel.setProgress(f/100);
                    downloadProgressText.setText(progress[0]+"%");
                }
            }
            catch(Exception e) {

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the button and done state before the background work starts, so one click
            // cannot be repeated mid-download.
            downloadDoneLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
            downloadProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the video for use as a live wallpaper. The name is title plus extension without
     * the id, so it is a separate file from DownloadTask's. On success the path goes into
     * preferences and the static fields before VideoLiveWallpaper.apply runs.
     */
    class ApplyTask extends AsyncTask<String, String, String> {
        /**
         * Stays null unless the copy completed, and is set only after both streams close.
         */
        private String savedFilePath;
        public ApplyTask() {
            savedFilePath = null;
        }
        public boolean isExistingDirectory(String path) {
            File file = new File(path);

            return file.exists() && file.isDirectory();
        }
        @Override
        protected String doInBackground(String... urls) {
            int count;
            try {
                //get the size of the file to download
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();

                // The content length is only the denominator for the percentage published during
                // the copy.
                int lenghtOfFile = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                //Create the download folder if it doesn't exist
                String path = Environment.getExternalStorageDirectory().toString()
                        + getResources().getString(R.string.DownloadFolder);   // Full path to where it's being downloaded at
                if(!isExistingDirectory(path)){
                    File file = new File(path);
                    // Logs whether mkdirs and then mkdir created the folder.
                    Log.v("dir", file.mkdirs() ? "is created 1" : "not created 1");
                    Log.v("dir", file.mkdir() ? "is created 2" : "not created 2");
                }else{
                    Log.v("dir","is exist");
                }

                // Output stream
                OutputStream output = new FileOutputStream(path + videoTitle.replace("/", "_") + "." + fileExtension);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress(""+(int)((total*100)/lenghtOfFile));

                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                savedFilePath = path + videoTitle.replace("/", "_") + "." + fileExtension;


            } catch (Exception e) {
                Log.v("exdownload", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null path means the background copy threw, so only the server error toast is
            // shown.
            if(savedFilePath == null) {
                Toaster.make(getApplicationContext(), getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
            }
            else {
                try {
                    // Name and folder are written to the static fields and preferences first, so
                    // they already describe the new file when VideoLiveWallpaper.apply runs.
                    savedVideoName = videoTitle.replace("/", "_") + "." + fileExtension;
                    savedVideoPath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.DownloadFolder);

                    AppPreferences prefs = new AppPreferences(getApplicationContext());
                    prefs.setString ("LOCAL_VIDEO_NAME", savedVideoName);
                    prefs.setString ("LOCAL_VIDEO_PATH", savedVideoPath);

                    VideoLiveWallpaper.apply(VideoActivity.this);

                    //progress to 100%
                    applyProgressWheel.setProgress(1);
                    applyProgressText.setText(getResources().getString(R.string.applying));
                    // Shows the done state for two seconds before restoring the apply button.
                    showAppliedThenReset();

                } catch (Exception e) {
                    Log.v("exdownload", e.getMessage());
                }
            }
            // Runs whether or not the file was saved, ending the loader animation.
            hideApplyLoading();
        }

        /**
         * Unlike DownloadTask, this publishes every chunk's percentage without skipping repeats.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            try {
                float f = Float.parseFloat(progress[0]);
                Log.v("download", progress[0]+"%");
                applyProgressWheel.setProgress(f/100);
                applyProgressText.setText(progress[0]+"%");
            }
            catch(Exception e) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Swaps the apply button for the progress layout and starts the loader before any
            // download happens.
            applyDoneLayout.setVisibility(View.GONE);
            applyLayout.setVisibility(View.GONE);
            applyProgressLayout.setVisibility(View.VISIBLE);
            showApplyLoading();
        }

    }

    /**
     * Shows the apply done state, then restores the apply button after two seconds. The Timer
     * fires off the UI thread, so the view changes go through runOnUiThread.
     */
    protected void showAppliedThenReset () {
        applyDoneLayout.setVisibility(View.VISIBLE);
        applyLayout.setVisibility(View.GONE);
        applyProgressLayout.setVisibility(View.GONE);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyDoneLayout.setVisibility(View.GONE);
                        applyLayout.setVisibility(View.VISIBLE);
                        applyProgressLayout.setVisibility(View.GONE);
                    }
                });
            }
        }, 2000);
    }

    /**
     * Logged-in viewers send a follow toggle with their id and token. A 200 reply means the viewer
     * now follows (button reads "UnFollow"), and 202 means they no longer do. Logged-out viewers
     * are sent to LoginActivity.
     */
    public void toggleFollow() {
        //Only authenticated users can (un)follow
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        if (preferences.getStatus ("LOGGED").equals("TRUE")) {
            // The loading text and disabled state stay until one of the callbacks runs.
            followButton.setText (getResources().getString(R.string.loading));
            followButton.setEnabled (false);

            //Retrieve user's id and token
            String viewerId = preferences.getStatus("ID_USER");
            String token = preferences.getStatus("TOKEN_USER");

            ApiService service = ApiClient.getClient().create(ApiService.class);
            Call<ApiResponse> call = service.followUser(this.userId, Integer.parseInt(viewerId), token);
            call.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    followButton.setEnabled (true);
                }

                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                    if(response.isSuccessful()) {
                        switch(response.body().getCode()) {
                            case 200:
                                followButton.setText("UnFollow");
                                break;
                            case 202:
                                followButton.setText("Follow");
                                break;
                        }
                    }

                    // Re-enabled for any response, successful or not.
                    followButton.setEnabled (true);
                }
            });
        } else {
            startActivity (new Intent (this, LoginActivity.class));
        }
    }

    /**
     * Fetches the category list and hands a successful response to ApiClient.storeCategories;
     * failures are ignored.
     */
    public void loadCategories() {
        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<List<Category>> call = service.getCategories();
        call.enqueue(new Callback<List<Category>>() {
            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {

                if(response.isSuccessful()) {
                    ApiClient.storeCategories(VideoActivity.this, response);
                }
            }
        });
    }

    /**
     * Shares the saved file through a content URI. The authority is the package name plus
     * ".provider", and getUriForFile throws if no FileProvider is registered under it.
     */
    public void shareVideo(String downloadedPath) {
        File shareFile = new File(downloadedPath);
        Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", shareFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.download_more_from_link));
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The MIME type is the "type" extra from the intent.
        shareIntent.setType(videoType);
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // With no app able to receive the share, the exception is ignored and the share is
            // still counted below.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)+" "+getResources().getString(R.string.app_name)));
        } catch (ActivityNotFoundException ex) {

        }

        incrementShareCount();
    }


    /**
     * Wraps the rewarded ad. When it reports done, the action saved in pendingAdAction is
     * replayed.
     */
    public void initRewardedAd() {
        rewardedAd = new GoogleRewardedAd(hostActivity);
        rewardedAd.setCallback(new AdCallback() {
            @Override
            public void onDone() {
                resumePendingAction();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With no "from" extra the activity pops normally; otherwise MainActivity is started and
        // this one finishes, giving the caller a main screen to return to.
        if(sourceScreen==null) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
        }
        else
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the window first, then follows a fixed order: extras, colors, views, content,
        // listeners, network calls, billing, favourites, ads and the downloaded check.
        super.onCreate(savedInstanceState);


        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // semi-transparent black status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A semi-transparent black bar; applyStatusBarTint later replaces it with darkColor.
            window.setStatusBarColor(Color.parseColor("#99000000"));
        } else {
            // use the old method of making the status bar translucent
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_video);
        // Lets the content lay out behind the status bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);



        // button2 opens PopUpWindow.
        popUpButton = (Button)findViewById(R.id.button2);

        popUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopUp();
            }
        });


        // Runs independently of this video's data; the result is only stored.
        loadCategories();

        //Store data for later use
        readIntentExtras();

        // Must come before populateViews, which paints the bottom panel with panelColor.
        applyStatusBarTint();

        //Bind views
        bindViews();

        //Fill views with the wallpaper data
        populateViews();

        //Handling all onClick to all buttons
        setupClickListeners();

        //Loads whether the uploader is followed
        loadFollowState();

        //Auto sends view if not yet incremented
        incrementViewCount();

        //Google In-App Billing
        setupBilling();

        // Needs favoriteIcon, so it comes after bindViews.
        updateFavoriteIcon();

        // And now Ads
        loadAds();


        // Runs last among the view updates, so a file already on disk overrides the default button
        // layout.
        checkDownloaded();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the bindService call in setupBilling.
        unbindService(serviceConnection);

        // cancel(true) may interrupt the background copy; onPostExecute does not run for a
        // cancelled task.
        if(downloadTask != null)
            downloadTask.cancel(true);

        // The app-wide interstitials outlive this activity, so their close callbacks are dropped.
        if(App.interstitialAd != null)
            App.interstitialAd.setOnClosed(null);
        if(App.facebookInterstitialAd != null)
            App.facebookInterstitialAd.setOnClosed(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow follows the same rule as onBackPressed, based on sourceScreen.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if(sourceScreen==null) {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                }
                else
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Releases the player and nulls it, so onResume builds a fresh one.
        super.onPause();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers the first start, since onResume follows onCreate and onCreate never builds
        // the player.
        if (player == null)
            initPlayer();
    }

    /**
     * Starts the apply download only when both storage permissions are granted; otherwise it
     * requests them with request code 0.
     */
    public void startApplyFlow() {
        //check first if the permission is granted or not...
        int readPermission = ContextCompat.checkSelfPermission(this, //activity.this not activity
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int writePermission = ContextCompat.checkSelfPermission(this, //activity.this not activity
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermission == PackageManager.PERMISSION_GRANTED &&
                writePermission == PackageManager.PERMISSION_GRANTED) {

            // Runs on AsyncTask's default serial executor, unlike DownloadTask, which uses the
            // thread pool.
            new ApplyTask().execute(videoUrl);
            // Counted as soon as the apply starts, not after the file is saved.
            incrementSetCount();

        } else {
            //ask the permission to the user
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    0
            );
        }
    }
}
