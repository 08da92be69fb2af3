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

import e.b.a.a.a.c_2;
import e.b.a.a.a.h_2;
import e.b.a.a.a.i_2;
import e.c.e.e_2;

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

import n.d_2;
import n.f_2;
import n.t;

public class SplashActivity extends AppCompatActivity implements ConfigLoader.ConfigListener {

    private static final String NO_TAG = null;
    Activity activity = SplashActivity.this;
    Intent nextIntent;
    boolean hasNotification = false;
    IInAppBillingService billingService;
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
    private c_2 billingProcessor;
    int versionCode = -1;

    private void checkForUpdate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (versionCode != -1) {
            ApiClient.getClient().b(ApiService.class).checkVersion(versionCode).b0(new f_2<ApiResponse>() {
                @Override
                public void b(d_2<ApiResponse> call, t<ApiResponse> response) {
                    saveSubscriptionState();
                    ApiClient.checkResponse(SplashActivity.this, response);
                    if (response.d()) {
                        // the version list check runs for every successful response
                        boolean isActive = response.a().getCode().equals(200) || true;
                        if (isActive) {
                            String[] baseUrls = App.baseUrl.split(",");
                            boolean found = false;

                            for (String baseUrl : baseUrls) {
                                if (Long.parseLong(baseUrl) == versionCode) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                showUpdateDialog();
                            } else {
                                if (!hasNotification) {
                                    nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                                    nextIntent.putExtra("fromNotification", false);
                                }
                                startActivity(nextIntent);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                                finish();
                            }
                        } else if (response.a().getCode().equals(202)) {
                            String message = response.a().getValues().get(0).getValue();
                            String updates = response.a().getMessage();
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
                                        .h(getResources().getString(R.string.update_now), (dialog, which) -> openStore(dialog, which))
                                        .f(getResources().getString(R.string.skip), (dialog, which) -> continueToMain(dialog, which))
                                        .b(false)
                                        .d(R.drawable.ic_update)
                                        .j();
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
                public void a(d_2<ApiResponse> call, Throwable t) {
                    if (!hasNotification) {
                        nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                        nextIntent.putExtra("fromNotification", false);
                    }
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                    finish();
                }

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

    private void fetchServerConfig() {
        ApiClient.getClient().b(ApiService.class).getCategories().b0(new f_2<List<Category>>() {
            @Override
            public void b(d_2<List<Category>> call, t<List<Category>> response) {
            }

            @Override
            public void a(d_2<List<Category>> call, Throwable t) {
            }
        });
    }

    private void initAdMobBanner() {
        App.prefs = new GoogleInterstitialAd(activity);
    }

    private void initAdMobInterstitial() {
        App.store = new GoogleRewardedAd(activity);
    }

    private void setupBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bindService(intent, billingConnection, BIND_AUTO_CREATE);
        c_2.y(SplashActivity.this);
        billingProcessor = new c_2(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", NO_TAG, new c_2.c_3() {
            @Override
            public void c(String productId, i_2 details) {
                saveSubscriptionState();
            }

            @Override
            public void a() {

                for (String productId : billingProcessor.D()) {
                    Log.d("iabv3", "Owned Managed Product: " + productId);
                }
                for (String productId : billingProcessor.E()) {
                    Log.d("iabv3", "Owned Subscription: " + productId);
                }
                saveSubscriptionState();
            }

            @Override
            public void b() {
                saveSubscriptionState();
                ArrayList<PurchaseItem> purchaseList = PurchaseItem.getList();
                for (int i = 0; i < purchaseList.size(); i++) {
                    h_2 s = null;
                    if (purchaseList.get(i).isSubscription()) {
                        s = billingProcessor.v(purchaseList.get(i).getId());
                    } else {
                        s = billingProcessor.p(purchaseList.get(i).getId());
                    }
                    if (s != null) {
                        purchaseList.get(i).setSku(s.d);
                        purchaseList.get(i).setPrice(s.r);
                        purchaseList.get(i).setPurchasable(s.g);
                    }
                }
                App.categories = purchaseList;
            }

            @Override
            public void d(int errorCode, Throwable error) {

            }
        });
        billingProcessor.F();
    }

    private void initFacebookAds() {
        App.dataStore = new FacebookInterstitialAd(activity);
    }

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

    private void showUpdateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_update);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.gravity = Gravity.CENTER;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = dialogWindowWidth;
        lp.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(lp);
        dialog.findViewById(R.id.btnUpdate).setOnClickListener(view -> openPlayStore(view));
        dialog.show();
    }

    private void saveSubscriptionState() {
        AppPreferences appPrefs = new AppPreferences(getApplicationContext());
        billingProcessor.F();
        boolean hasPackage = billingProcessor.D().size() > 0 || billingProcessor.E().size() > 0;
        appPrefs.setString("SUBSCRIBED", hasPackage ? "TRUE" : "FALSE");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingProcessor.x(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBilling();
        int SDK_INT = Build.VERSION.SDK_INT;
        Window w = getWindow();
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgMain));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bgMain));
        }
        setContentView(R.layout.activity_splash);
        // Read from the database
        FirebaseDatabase.getInstance().getReference().child("wallof").b(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.b()) {
                    DownloadWallpaperTask wallpaper = new DownloadWallpaperTask();
                    wallpaper.execute(String.valueOf(dataSnapshot.f()));
                } else {
                    Toast.makeText(getApplication(), "No Wallpaper available currently", Toast.LENGTH_LONG).show();

                }

            }
        });
        prepareStartup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(billingConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConfigLoader.Builder builder = ConfigLoader.newBuilder(this);
        builder.setListener(this);
        builder.buildAndFetch();
    }

    @Override
    public void onConfigLoaded(String data, String lastBackup, String backup) {
        AdConfig config = null;
        try {
            config = new e_2().i(data, AdConfig.class);
            Log.e("data", data);
            if (config == null) {
                config = new e_2().i(lastBackup, AdConfig.class);
                Log.e("lastBackup", lastBackup);
            }
            App.setAdConfig(config);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (config == null) {
                    config = new e_2().i(lastBackup, AdConfig.class);
                    Log.e("lastBackup", lastBackup);
                }
                App.setAdConfig(config);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (null != config) {
            if (config.isAdmobEnabled()) {
                App.connectionState = AdProvider.ADMOB;
                initAdMobBanner();
                initAdMobInterstitial();
            }
            if (config.isFacebookEnabled()) {
                App.connectionState = AdProvider.FACEBOOK;
                initFacebookAds();
            }
        }

        if (getIntent().hasExtra("notificationtype")) {
            hasNotification = true;
            Bundle extras = getIntent().getExtras();
            if (getIntent().getStringExtra("notificationtype").equalsIgnoreCase("wallpaper")) {
                if (extras.getString("kind").equals("video")) {
                    nextIntent = new Intent(SplashActivity.this, VideoActivity.class);
                } else {
                    nextIntent = new Intent(SplashActivity.this, WallActivity.class);
                }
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
                nextIntent = new Intent(SplashActivity.this, CategoryActivity.class);
                nextIntent.putExtra("id", extras.getInt("id"));
                nextIntent.putExtra("title", extras.getString("title"));
                nextIntent.putExtra("image", extras.getString("image"));
                nextIntent.putExtra("from", "notification");
            }
        }
        Timer timer = new Timer();
        fetchServerConfig();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(SplashActivity.this::checkForUpdate);
            }
        }, 1000);
    }

    class DownloadWallpaperTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... f_urls) {
            int count;
            try {
                URL url = new URL(f_urls[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());

                String imageurl = f_urls[0];

                String ext = imageurl.substring(imageurl.lastIndexOf("."));

                // Output stream
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "/" + "LitWallz/" + "WallOf");

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                OutputStream output = new FileOutputStream(dir + File.separator + "wallof.jpg");

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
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
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String file_url) {
        }

    }
}
