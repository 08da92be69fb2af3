/*
 * Stand-in for the Play Store's billing service, the host's part that the Play billing library
 * binds to: a plain store that owns nothing and refuses every purchase (billing unavailable), so
 * the app stays unpaid. It notes each purchase it is asked for, as "<type> <sku>". The host binds
 * it to the billing library's intent.
 */
package com.android.vending;

import android.os.Binder;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class PlayStore extends Binder {
    private static final int BILLING_UNAVAILABLE = 3;

    public final List<String> asked = new ArrayList<>();

    public PlayStore() {
        IInAppBillingService service = (IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInAppBillingService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return this;
                    }
                    if (method.getName().equals("getBuyIntent")) {
                        asked.add(args[3] + " " + args[2]);
                    }
                    Bundle refused = new Bundle();
                    refused.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                    // Bundle-returning calls carry the refusal under RESPONSE_CODE; int-returning
                    // calls such as isBillingSupported get the code itself, where Play would
                    // report success.
                    return method.getReturnType() == Bundle.class ? refused : (Object) BILLING_UNAVAILABLE;
                });
        attachInterface(service, IInAppBillingService.class.getName());
    }
}
