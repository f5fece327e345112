package com.android.vending.billing;

import android.os.IInterface;

/**
 * Stand-in for the store's in-app billing service interface. The app only names it in a field
 * and buys nothing, so it has no methods and nothing here answers paid.
 */
public interface IInAppBillingService extends IInterface {
}
