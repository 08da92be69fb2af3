/*
 * Acts as the launch screen: it checks billing state, loads remote ad settings, works out which
 * screen to open next, checks whether this build may still run, then hands off. onCreate binds
 * billing and starts a database listener that downloads a wallpaper file whenever the "wallof"
 * value changes. onResume fetches the config, and onConfigLoaded sets up ad objects and builds
 * nextIntent from any notification extras. A one-second timer then calls checkForUpdate, whose
 * network reply either shows a blocking update dialog or starts nextIntent and finishes.
 * billingProcessor must exist before that reply arrives, because saveSubscriptionState uses it.
 */
package com.quamevo.litwallz.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.vending.billing.IInAppBillingService;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.ads.admob.GoogleInterstitialAd;
import com.quamevo.litwallz.ads.admob.GoogleRewardedAd;
import com.quamevo.litwallz.ads.facebook.FacebookInterstitialAd;
import com.quamevo.litwallz.model.ApiResponse;
import com.quamevo.litwallz.model.AdConfig;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.model.PurchaseItem;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.remoteconfig.ConfigLoader;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also receives the remote config callback, so ad setup and navigation only begin once that fetch
 * has returned.
 */
public class SplashActivity extends AppCompatActivity implements ConfigLoader.ConfigListener {

    private static final String NO_TAG = null;
    /**
     * Holds a reference to this activity so that inner callbacks and ad constructors can use it,
     * and so the update branch can check isFinishing.
     */
    Activity activity = SplashActivity.this;
    Intent nextIntent;
    /**
     * Set to true in onConfigLoaded when the launch intent has a notificationtype extra; every
     * hand-off path then keeps the nextIntent built from that notification instead of replacing it
     * with MainActivity.
     */
    boolean hasNotification = false;
    /**
     * Set only while the bound billing service is connected and cleared to null on disconnect, so
     * it can be null before binding completes or after the service goes away.
     */
    IInAppBillingService billingService;
    /**
     * Paired with the bindService call in setupBilling and the unbindService call in onDestroy.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };
    /**
     * Created in setupBilling during onCreate; saveSubscriptionState and onActivityResult
     * dereference it, so neither may run before onCreate.
     */
    private BillingProcessor billingProcessor;
    /**
     * Stays -1 when the package lookup fails, which tells checkForUpdate to skip the network
     * check.
     */
    int versionCode = -1;

    /**
     * Reads this build's version code, asks the server about it, and then either blocks on an
     * update dialog or opens nextIntent. Every outcome except the update dialog ends in
     * startActivity plus finish, including a failed request or an error response.
     */
    private void checkForUpdate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without a version code there is nothing to compare, so the code goes straight to the
        // next screen.
        if (versionCode != -1) {
            // The request is asynchronous; the callbacks below run on the main thread after the
            // reply, about a second after onResume because of the timer.
            ApiClient.getClient().create(ApiService.class).checkVersion(versionCode).enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    // Refreshes the stored SUBSCRIBED flag before leaving the splash, so the next
                    // screen reads a current value.
                    saveSubscriptionState();
                    ApiClient.checkResponse(SplashActivity.this, response);
                    if (response.isSuccessful()) {
                        // the version list check runs for every successful response
                        boolean isActive = response.body().getCode().equals(200) || true;
                        if (isActive) {
                            // App.version is a comma-separated list of allowed version codes. For
                            // example, "10,11,12" with versionCode 11 matches and the app
                            // continues, while versionCode 13 finds no match and gets the update
                            // dialog.
                            String[] baseUrls = App.version.split(",");
                            boolean found = false;

                            for (String baseUrl : baseUrls) {
                                // Each entry must be plain digits; a space or other character
                                // makes Long.parseLong throw NumberFormatException inside this
                                // callback.
                                if (Long.parseLong(baseUrl) == versionCode) {
                                    found = true;
                                    break;
                                }
                            }

                            // An unlisted version stops here. The dialog cannot be cancelled and
                            // its button only opens the store, so the splash does not move on from
                            // this path.
                            if (!found) {
                                showUpdateDialog();
                            } else {
                                // The default is MainActivity, flagged as not coming from a
                                // notification; a nextIntent built from a notification is kept as
                                // it is.
                                if (!hasNotification) {
                                    nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                                    nextIntent.putExtra("fromNotification", false);
                                }
                                startActivity(nextIntent);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                                finish();
                            }
                        } else if (response.body().getCode().equals(202)) {
                            String message = response.body().getValues().get(0).getValue();
                            String updates = response.body().getMessage();
                            View view = getLayoutInflater().inflate(R.layout.update_message, null);
                            TextView updateMessage = view.findViewById(R.id.update_text_view_title);
                            TextView updatesText = view.findViewById(R.id.update_text_view_updates);
                            updateMessage.setText(message);
                            updatesText.setText(updates);
                            if (!activity.isFinishing()) {
                                new AlertDialog
                                        .Builder(SplashActivity.this)
                                        .setTitle("New Update")
                                        .setView(view)
                                        .setPositiveButton(getResources().getString(R.string.update_now), (dialog, which) -> openStore(dialog, which))
                                        .setNegativeButton(getResources().getString(R.string.skip), (dialog, which) -> continueToMain(dialog, which))
                                        .setCancelable(false)
                                        .setIcon(R.drawable.ic_update)
                                        .show();
                            }
                        } else {
                            if (!hasNotification) {
                                nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                                nextIntent.putExtra("fromNotification", false);
                            }
                            startActivity(nextIntent);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                            finish();
                        }
                    } else {
                        // A non-2xx HTTP status still lets the user into the app, after
                        // ApiClient.checkResponse has seen the response.
                        if (!hasNotification) {
                            nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                            nextIntent.putExtra("fromNotification", false);
                        }
                        startActivity(nextIntent);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    // A network failure such as no connection or a timeout also continues to the
                    // app rather than blocking it.
                    if (!hasNotification) {
                        nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                        nextIntent.putExtra("fromNotification", false);
                    }
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                    finish();
                }

                // Tries the Play Store app through the market scheme first and falls back to the
                // web page when no activity can handle that URI. It then closes the splash.
                private void openStore(DialogInterface dialog, int which) {
                    String appPackageName = getApplication().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                }

                // Skip handler: goes on exactly as the normal success path does.
                private void continueToMain(DialogInterface dialog, int which) {
                    if (!hasNotification) {
                        nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                        nextIntent.putExtra("fromNotification", false);
                    }
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                    finish();
                }
            });
        } else {
            // Reached only when the package lookup failed.
            if (!hasNotification) {
                nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                nextIntent.putExtra("fromNotification", false);
            }
            startActivity(nextIntent);
            overridePendingTransition(R.anim.enter, R.anim.exit);
            finish();
        }
    }

    private void prepareStartup() {
    }

    private void fetchCategories() {
        ApiClient.getClient().create(ApiService.class).getCategories().enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
            }
        });
    }

    /**
     * Stores the ad object in a static field on App so that later screens can use it; this
     * activity only creates it.
     */
    private void initAdMobInterstitial() {
        App.interstitialAd = new GoogleInterstitialAd(activity);
    }

    private void initAdMobRewarded() {
        App.rewardedAd = new GoogleRewardedAd(activity);
    }

    /**
     * Sets up two billing channels: a raw bind to the Play billing service, which fills
     * billingService, and a BillingProcessor whose handler keeps the stored subscription flag in
     * sync.
     */
    private void setupBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; the connection callbacks above run once
        // it is bound.
        bindService(intent, billingConnection, BIND_AUTO_CREATE);
        BillingProcessor.isIabServiceAvailable(SplashActivity.this);
        // The handler callbacks below arrive asynchronously, after this constructor returns.
        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", NO_TAG, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                saveSubscriptionState();
            }

            @Override
            public void onPurchaseHistoryRestored() {

                // Only logs the owned product IDs; the stored state comes from
                // saveSubscriptionState.
                for (String productId : billingProcessor.listOwnedProducts()) {
                    Log.d("iabv3", "Owned Managed Product: " + productId);
                }
                for (String productId : billingProcessor.listOwnedSubscriptions()) {
                    Log.d("iabv3", "Owned Subscription: " + productId);
                }
                saveSubscriptionState();
            }

            @Override
            public void onBillingInitialized() {
                // Initialization is the first point where owned purchases can be queried, so the
                // flag is written here as well.
                saveSubscriptionState();
                // Fills each purchase item in place with store data, choosing the subscription or
                // the one-time listing query according to the item's own type.
                ArrayList<PurchaseItem> purchaseList = PurchaseItem.getList();
                for (int i = 0; i < purchaseList.size(); i++) {
                    SkuDetails s = null;
                    if (purchaseList.get(i).isSubscription()) {
                        s = billingProcessor.getSubscriptionListingDetails(purchaseList.get(i).getId());
                    } else {
                        s = billingProcessor.getPurchaseListingDetails(purchaseList.get(i).getId());
                    }
                    // An item the store does not return keeps whatever SKU and price it already
                    // had.
                    if (s != null) {
                        purchaseList.get(i).setSku(s.productId);
                        purchaseList.get(i).setPrice(s.priceText);
                        purchaseList.get(i).setPurchasable(s.isSubscription);
                    }
                }
                // Published through a static field for other screens, and only after every item
                // has been updated.
                App.products = purchaseList;
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {

            }
        });
        // Starts a refresh of owned purchases right after construction.
        billingProcessor.loadOwnedPurchasesFromGoogle();
    }

    private void initFacebookAds() {
        App.facebookInterstitialAd = new FacebookInterstitialAd(activity);
    }

    /**
     * Called from the update dialog button. Unlike openStore it does not finish the activity, so
     * the dialog stays on screen behind the store.
     */
    private void openPlayStore(View view) {
        String appPackageName = getApplication().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Builds a blocking dialog with no title and a transparent background, sized from the screen
     * width.
     */
    private void showUpdateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches are both ignored, so leaving the app or pressing the
        // store button are the only ways out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_update);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // 90% of the display width; on a 1080-pixel-wide screen the dialog is 972 pixels wide,
        // with its height set by its content.
        int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.gravity = Gravity.CENTER;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = dialogWindowWidth;
        lp.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(lp);
        dialog.findViewById(R.id.btnUpdate).setOnClickListener(view -> openPlayStore(view));
        dialog.show();
    }

    /**
     * Stores whether the account owns anything at all as the string "TRUE" or "FALSE" under
     * SUBSCRIBED; it does not tell products and subscriptions apart.
     */
    private void saveSubscriptionState() {
        AppPreferences appPrefs = new AppPreferences(getApplicationContext());
        // Refreshes the processor's cached ownership before reading it below.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        // Any single owned item counts: one managed product and no subscriptions still gives
        // "TRUE".
        boolean hasPackage = billingProcessor.listOwnedProducts().size() > 0 || billingProcessor.listOwnedSubscriptions().size() > 0;
        appPrefs.setString("SUBSCRIBED", hasPackage ? "TRUE" : "FALSE");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase-flow results go to the billing processor first; only results it does not
        // recognize reach the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything that can reach saveSubscriptionState, which relies on
        // billingProcessor.
        setupBilling();
        int SDK_INT = Build.VERSION.SDK_INT;
        Window w = getWindow();
        // On Lollipop and later the app draws its own bar backgrounds; older versions only get a
        // translucent status bar.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Runs on the same API levels as the block above, so the transparent status bar color set
        // there is replaced by bgMain.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgMain));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bgMain));
        }
        setContentView(R.layout.activity_splash);
        // Read from the database
        FirebaseDatabase.getInstance().getReference().child("wallof").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // addValueEventListener fires once with the current value and again on every later
                // change, and each call starts a new download that overwrites the same file.
                if (dataSnapshot.exists()) {
                    // The stored value is turned into a string and used as the URL to download.
                    DownloadWallpaperTask wallpaper = new DownloadWallpaperTask();
                    wallpaper.execute(String.valueOf(dataSnapshot.getValue()));
                } else {
                    // Shown when the "wallof" node has no value.
                    Toast.makeText(getApplication(), "No Wallpaper available currently", Toast.LENGTH_LONG).show();

                }

            }
        });
        prepareStartup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in setupBilling; onCreate always binds, so there is a bind to
        // undo here.
        unbindService(billingConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen fetches the config again and schedules
        // another hand-off.
        ConfigLoader.Builder builder = ConfigLoader.newBuilder(this);
        builder.setListener(this);
        builder.buildAndFetch();
    }

    @Override
    public void onConfigLoaded(String data, String lastBackup, String backup) {
        // Starts as null so that the catch block can tell whether the primary parse already
        // produced a config.
        AdConfig config = null;
        try {
            config = new Gson().fromJson(data, AdConfig.class);
            Log.e("data", data);
            // Gson returns null for empty or null input, so missing current data falls back to the
            // last backup.
            if (config == null) {
                config = new Gson().fromJson(lastBackup, AdConfig.class);
                Log.e("lastBackup", lastBackup);
            }
            App.setSettings(config);
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed JSON in data lands here and gets one more attempt with lastBackup; if that
            // fails too, App settings are not set.
            try {
                if (config == null) {
                    config = new Gson().fromJson(lastBackup, AdConfig.class);
                    Log.e("lastBackup", lastBackup);
                }
                App.setSettings(config);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // With no usable config, no ad provider is set up.
        if (null != config) {
            if (config.isAdmobEnabled()) {
                App.adProvider = AdProvider.ADMOB;
                initAdMobInterstitial();
                initAdMobRewarded();
            }
            // When both networks are enabled, AdMob objects are still created, but adProvider ends
            // up as FACEBOOK because it is assigned last.
            if (config.isFacebookEnabled()) {
                App.adProvider = AdProvider.FACEBOOK;
                initFacebookAds();
            }
        }

        // Notification launches carry their payload as intent extras; this copies them into
        // nextIntent, which the hand-off paths then use instead of MainActivity.
        if (getIntent().hasExtra("notificationtype")) {
            hasNotification = true;
            Bundle extras = getIntent().getExtras();
            // Only the type "wallpaper", in any letter case, opens a single item. Any other type
            // opens a category.
            if (getIntent().getStringExtra("notificationtype").equalsIgnoreCase("wallpaper")) {
                // The kind extra must be present, because calling equals on a missing string
                // throws; "video" picks VideoActivity and every other kind picks WallActivity.
                if (extras.getString("kind").equals("video")) {
                    nextIntent = new Intent(SplashActivity.this, VideoActivity.class);
                } else {
                    nextIntent = new Intent(SplashActivity.this, WallActivity.class);
                }
                // A timestamp action gives each of these intents a distinct action string.
                nextIntent.setAction(Long.toString(System.currentTimeMillis()));
                nextIntent.putExtra("id", extras.getInt("id"));
                nextIntent.putExtra("title", extras.getString("title"));
                nextIntent.putExtra("description", extras.getString("description"));
                nextIntent.putExtra("color", extras.getString("color"));
                nextIntent.putExtra("tags", extras.getString("tags"));
                nextIntent.putExtra("kind", extras.getString("kind"));
                nextIntent.putExtra("from", "from");
                nextIntent.putExtra("premium", extras.getBoolean("premium"));
                nextIntent.putExtra("review", extras.getBoolean("review"));
                nextIntent.putExtra("comment", extras.getBoolean("comment"));
                nextIntent.putExtra("size", extras.getString("size"));
                nextIntent.putExtra("resolution", extras.getString("resolution"));
                nextIntent.putExtra("created", extras.getString("created"));
                nextIntent.putExtra("sets", extras.getInt("sets"));
                nextIntent.putExtra("shares", extras.getInt("shares"));
                nextIntent.putExtra("views", extras.getInt("views"));
                nextIntent.putExtra("downloads", extras.getInt("downloads"));
                nextIntent.putExtra("type", extras.getString("type"));
                nextIntent.putExtra("extension", extras.getString("extension"));
                nextIntent.putExtra("userid", extras.getInt("userid"));
                nextIntent.putExtra("username", extras.getString("username"));
                nextIntent.putExtra("userimage", extras.getString("userimage"));
                nextIntent.putExtra("trusted", extras.getBoolean("trusted"));
                nextIntent.putExtra("comments", extras.getInt("comments"));
                nextIntent.putExtra("original", extras.getString("original"));
                nextIntent.putExtra("thumbnail", extras.getString("thumbnail"));
                nextIntent.putExtra("image", extras.getString("image"));
            } else {
                // Category launches pass only ID, title and image, tagged with "notification" as
                // their origin.
                nextIntent = new Intent(SplashActivity.this, CategoryActivity.class);
                nextIntent.putExtra("id", extras.getInt("id"));
                nextIntent.putExtra("title", extras.getString("title"));
                nextIntent.putExtra("image", extras.getString("image"));
                nextIntent.putExtra("from", "notification");
            }
        }
        // The one-second delay keeps the splash visible and gives the config and billing callbacks
        // time to run before the version check.
        Timer timer = new Timer();
        fetchCategories();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from inside its only task ends the timer's background
                // thread once this run finishes.
                timer.cancel();
                // TimerTask runs off the main thread, and checkForUpdate ends up showing dialogs
                // and starting activities, which must happen on the UI thread.
                runOnUiThread(SplashActivity.this::checkForUpdate);
            }
        }, 1000);
    }

    /**
     * Downloads the URL given as the first argument to a fixed file in external storage, replacing
     * any earlier download.
     */
    class DownloadWallpaperTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... urls) {
            int count;
            try {
                URL url = new URL(urls[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());

                String imageurl = urls[0];

                String ext = imageurl.substring(imageurl.lastIndexOf("."));

                // Output stream
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "/" + "LitWallz/" + "WallOf");

                // Creates the whole LitWallz/WallOf folder path on first use.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The file name is always wallof.jpg, whatever the URL points to.
                OutputStream output = new FileOutputStream(dir + File.separator + "wallof.jpg");

                // Copies in chunks of up to 1024 bytes; count holds how many bytes each read
                // actually filled.
                byte data[] = new byte[1024];

                // A long, so total * 100 below does not overflow int for large files.
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // Progress is total * 100 / length: 512 bytes read of a 2048-byte file gives
                    // 25.
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any network or file error only gets logged; the task still returns null and
                // nothing is reported to the UI.
                Log.e("Error: ", e.getMessage());
            }

            // The result is unused; onPostExecute does nothing with it.
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String unused) {
        }

    }
}
