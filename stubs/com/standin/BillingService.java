// Stand-in for the store's in-app billing service (a service that can't run here): every purchase
// is answered unpaid.
package com.standin;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public final class BillingService {

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(String productId, boolean paid);
	}

	private BillingService() {
	}

	/** Asks the store for productId; the answer comes to the listener: never paid here. */
	public static void purchase(Activity activity, String productId, OnPurchaseFinishedListener listener) {
		Log.i("BillingService", "purchase of " + productId + " answered: unpaid");
		Toast.makeText(activity, "The store did not complete the purchase", Toast.LENGTH_LONG).show();
		listener.onPurchaseFinished(productId, false);
	}
}
