/*
 * Shows the purchase screen for the premium plans: the user picks one of four plan buttons, and
 * tapping the go-pro text buys the chosen SKU through a BillingProcessor, either as a one-time
 * purchase or as a subscription. onCreate styles the window and toolbar, then runs initViews
 * before initBilling. The activity also binds directly to the Play in-app billing service and
 * unbinds from it in onDestroy. Whenever billing initializes, history is restored or a purchase
 * completes, updateSubscriptionState writes "TRUE" or "FALSE" under the SUBSCRIBED preference. A
 * completed purchase restarts MainActivity in a fresh task.
 */
package com.quamevo.litwallz.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.vending.billing.IInAppBillingService;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.services.WallpaperUtils;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class SubscriptionActivity extends AppCompatActivity {
    TextView threeMonthLabel, yearLabel, unlimitedLabel;

    Toolbar toolbar;
     /**
      * SKU the go-pro tap will buy; initViews sets it to "litwallzlifetime", and each plan
      * button's handler replaces it.
      */
     String selectedSku;
     AppPreferences settingsStore;
    private final static String developerPayload = null;
    IInAppBillingService billingService;
    /**
     * Holds the bound service interface in billingService while the connection is up and clears it
     * to null when the service disconnects.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }


    };


    Button monthButton, threeMonthButton, yearButton, unlimitedButton;
    private boolean billingInitialized;
    private BillingProcessor billingProcessor;
    private TextView goProText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Lets the billing library consume the result of its own purchase flow; only results it
        // does not claim reach the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void initBilling() {
        settingsStore = new AppPreferences(this);

        Intent serviceIntent;
        serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, which Android requires for
        // bindService since Lollipop.
        serviceIntent.setPackage("com.android.vending");

        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // When the in-app billing service is unavailable, the method returns here, so no
        // BillingProcessor is created or loaded; the service bind above has already been requested
        // either way.
        if(!BillingProcessor.isIabServiceAvailable(this)) {
            return;
        }

        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", developerPayload, new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingError(int errorCode, Throwable error) {

            }

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Refreshes the stored flag first, then relaunches MainActivity with NEW_TASK and
                // CLEAR_TASK so the whole back stack, this screen included, is dropped.
                updateSubscriptionState();
                Intent intent = new Intent(SubscriptionActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onBillingInitialized() {
                billingInitialized = true;
                // Once the library is ready, the owned-purchase check runs so the stored flag
                // matches the account.
                updateSubscriptionState();

            }

            @Override
            public void onPurchaseHistoryRestored() {

                // Logs every owned product and subscription SKU under the "iabv3" tag before
                // refreshing the stored flag.
                for(String sku : billingProcessor.listOwnedProducts())
                    Log.d("iabv3", "Owned Managed Product: " + sku);
                for(String sku : billingProcessor.listOwnedSubscriptions())
                    Log.d("iabv3", "Owned Subscription: " + sku);

                updateSubscriptionState();
            }
        });


        // Requests owned purchases right after construction, so history restoration can start
        // without user action.
        billingProcessor.loadOwnedPurchasesFromGoogle();


    }

    /**
     * The month plan has no offer label, so only its button is highlighted after resetPlanButtons
     * clears the others.
     */
    private void selectMonthPlan(TextView descp, View view) {
        resetPlanButtons();
        monthButton.setBackgroundResource(R.drawable.bg_selected_subscribe_yellow);
        selectedSku = "litwallzpro1";
        descp.setText(getString(R.string.subscribtion_desc));

    }
    private void selectThreeMonthPlan(TextView descp, View view) {
        resetPlanButtons();
        threeMonthButton.setBackgroundResource(R.drawable.bg_selected_subscribe_yellow);
        selectedSku = "litwallzpro3";
        threeMonthLabel.setBackgroundResource(R.drawable.bg_round_selcted_offer);
        threeMonthLabel.setTextColor(ContextCompat.getColor(SubscriptionActivity.this, R.color.gradient_color_2_2));
        descp.setText(getString(R.string.subscribtion_desc));

    }
    private void selectYearPlan(TextView descp, View view) {
        resetPlanButtons();
        yearButton.setBackgroundResource(R.drawable.bg_selected_subscribe_yellow);
        selectedSku = "litwallzpro12";
        yearLabel.setBackgroundResource(R.drawable.bg_round_selcted_offer);
        yearLabel.setTextColor(ContextCompat.getColor(SubscriptionActivity.this, R.color.gradient_color_2_2));
        descp.setText(getString(R.string.subscribtion_desc));

    }
    /**
     * Returns all four buttons and the three offer labels to the unselected look; every plan
     * handler calls it first so exactly one plan appears selected.
     */
    private void resetPlanButtons() {
        monthButton.setBackgroundResource(R.drawable.bg_subscribe_btn);
        threeMonthButton.setBackgroundResource(R.drawable.bg_subscribe_btn);
        yearButton.setBackgroundResource(R.drawable.bg_subscribe_btn);
        unlimitedButton.setBackgroundResource(R.drawable.bg_subscribe_btn);

        threeMonthLabel.setBackgroundResource(R.drawable.bg_round_unselcted_offer);
        yearLabel.setBackgroundResource(R.drawable.bg_round_unselcted_offer);
        unlimitedLabel.setBackgroundResource(R.drawable.bg_round_unselcted_offer);

        threeMonthLabel.setTextColor(ContextCompat.getColor(SubscriptionActivity.this, R.color.white));
        yearLabel.setTextColor(ContextCompat.getColor(SubscriptionActivity.this, R.color.white));
        unlimitedLabel.setTextColor(ContextCompat.getColor(SubscriptionActivity.this, R.color.white));
    }

    private void updateSubscriptionState() {


        billingProcessor.loadOwnedPurchasesFromGoogle();

        // Owning any one-time product counts as lifetime premium, and owning any subscription
        // counts too; for example, zero products and one subscription still store "TRUE".
        boolean hasLifetimePremium = billingProcessor.listOwnedProducts().size() > 0;
        boolean hasSubscription = billingProcessor.listOwnedSubscriptions().size() > 0;
        settingsStore.putString("SUBSCRIBED", hasLifetimePremium || hasSubscription ? "TRUE" : "FALSE");

    }
    public void initViews() {
        selectedSku = "litwallzlifetime";
       goProText =  findViewById(R.id.text_view_go_pro);
        monthButton = findViewById(R.id.btnMonth);
        threeMonthButton = findViewById(R.id.btnThreeMonth);
        yearButton = findViewById(R.id.btnYear);
        unlimitedButton = findViewById(R.id.btnUnlimited);
        threeMonthLabel = findViewById(R.id.tvThreeMonth);
        yearLabel = findViewById(R.id.tvYear);
        unlimitedLabel = findViewById(R.id.tvUnlimited);

        // Indexes 0 to 3 of App.products are read as month, three-month, year and lifetime prices,
        // so the list must hold at least four entries before this screen opens.
        monthButton.setText(App.products.get(0).getPrice()+"\nPer Month");
        threeMonthButton.setText(App.products.get(1).getPrice()+"\nPer 3 Month");
        yearButton.setText(App.products.get(2).getPrice()+"\nPer Year");
        unlimitedButton.setText(App.products.get(3).getPrice()+"\nUnlimited");

        // The first pass exists so that getText returns the price plus its suffix; this pass hands
        // that full label and the price to WallpaperUtils.createSizedText and shows the result.
        monthButton.setText(WallpaperUtils.createSizedText(App.products.get(0).getPrice(), monthButton.getText().toString()));
        threeMonthButton.setText(WallpaperUtils.createSizedText(App.products.get(1).getPrice(), threeMonthButton.getText().toString()));
        yearButton.setText(WallpaperUtils.createSizedText(App.products.get(2).getPrice(), yearButton.getText().toString()));
        unlimitedButton.setText(WallpaperUtils.createSizedText(App.products.get(3).getPrice(), unlimitedButton.getText().toString()));


        TextView descp = findViewById(R.id.text_view_desc);

        // Each listener captures descp; the three subscription plans show subscribtion_desc, while
        // the lifetime plan shows premium_desc.
        monthButton.setOnClickListener(view -> selectMonthPlan(descp, view));
        threeMonthButton.setOnClickListener(view -> selectThreeMonthPlan(descp, view));
        yearButton.setOnClickListener(view -> selectYearPlan(descp, view));
        unlimitedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPlanButtons();
                unlimitedButton.setBackgroundResource(R.drawable.bg_selected_subscribe_yellow);
                selectedSku = "litwallzlifetime";
                unlimitedLabel.setBackgroundResource(R.drawable.bg_round_selcted_offer);
                unlimitedLabel.setTextColor(ContextCompat.getColor(SubscriptionActivity.this, R.color.gradient_color_2_2));
                descp.setText(getString(R.string.premium_desc));

            }
        });
        goProText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lifetime SKU is bought as a one-time purchase, compared ignoring case; every
                // other selected SKU goes through the subscription flow.
                if (selectedSku.equalsIgnoreCase("litwallzlifetime")){
                    billingProcessor.purchase(SubscriptionActivity.this, selectedSku);
                }else {
                    billingProcessor.subscribe(SubscriptionActivity.this, selectedSku);

                }

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent status bar
        final Window window = getWindow();
        // On Lollipop and later the status bar is made transparent and drawn by the app; older
        // versions only get the translucent-status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgMain));
        }

        setContentView(R.layout.activity_subscription);

        AppPreferences settings = new AppPreferences(this);
        // "on" leaves light status-bar icons over the dark theme, and "off" adds LIGHT_STATUS_BAR
        // for dark icons; any other value sets no layout flags at all.
        switch (settings.getNightMode()) {
            case "on":
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                break;
            case "off":
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                break;
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar exists here and
        // can show the Up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views are wired first, so the plan buttons and go-pro listener exist before billing
        // setup begins.
        initViews();
        initBilling();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding that initBilling always requests, since the bind happens before the
        // availability check.
        unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Treats Up exactly like Back and then plays the slide animations for the exit.
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
