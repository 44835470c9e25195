/*
 * Shows whether the in-app subscription is active and lets the user buy it or restore a past
 * purchase through IabHelper. When no purchase time is stored, the view starts billing setup and
 * keeps both buttons disabled until setup finishes; otherwise it just shows the subscription as
 * valid. Purchase and inventory results arrive on callbacks, which store the purchase time in
 * Configuration and switch to the UI thread to update the status text, date and buttons. The host
 * activity must implement PurchaseFragmentContainer and forward activity results so the purchase
 * flow can complete.
 */
package com.ixtetra.feedslibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.ixtetra.utils.log.Log;

import java.text.DateFormat;
import java.util.Date;

/**
 * Purchase fragment: shows the status of the purchase, allows for actually purchasing a subscription
 * and to restore a previous purchase
 *
 */
public class PurchaseFragment extends SherlockFragment implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener{

  private static final String TAG = "PurchaseFragment";

  /**
   * Request code for the purchase flow; handleActivityResult matches results against it.
   */
  private static final int IAB_REQUEST_CODE = 100;

  /**
   * Created only when no purchase is stored, so it stays null when the subscription was already
   * recorded.
   */
  private IabHelper iabHelper;

  // UI components
  private Button buyButton;
  private Button restoreButton;
  private ProgressBar progressBar;
  private TextView purchaseStatus;
  private TextView purchaseDate;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps this fragment, and its helper, across configuration changes
    // such as rotation.
    this.setRetainInstance(true);
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);

		// Get references to the UI components
		buyButton = (Button)rootView.findViewById(R.id.purchase_buy_button);
    restoreButton = (Button)rootView.findViewById(R.id.purchase_restore_button);
		progressBar = (ProgressBar)rootView.findViewById(R.id.purchase_status_progress);
		purchaseStatus = (TextView)rootView.findViewById(R.id.purchase_status_text);
		purchaseDate = (TextView)rootView.findViewById(R.id.purcahse_subscription_date);

		purchaseStatus.setVisibility(View.GONE);
		// Both buttons stay disabled until billing setup finishes; with a stored purchase they
		// remain disabled.
		buyButton.setEnabled(false);
		restoreButton.setEnabled(false);
		
		final Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
		long purchaseTime = config.getSubscriptionPurchaseTime();
		// A negative stored time, such as the -1 written after a failed purchase, means no known
		// subscription.
		if (purchaseTime < 0) {
			// Starts async setup for purchases
			String key = config.getIABAppToken();
			iabHelper = new IabHelper(getActivity().getApplicationContext(), key);
			iabHelper.startSetup(this);
			purchaseStatus.setVisibility(View.GONE);
		}
		else {
			purchaseStatus.setText(R.string.subscription_valid);
			purchaseStatus.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		// Set the buy button listener
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String sku = config.getIABSubscriptionSKU();
					// The result comes back through the activity's onActivityResult and then
					// onIabPurchaseFinished; any exception thrown while starting the flow shows a
					// not-enabled toast instead.
					iabHelper.launchPurchaseFlow(getActivity(), sku, IAB_REQUEST_CODE, PurchaseFragment.this);
				}
				catch (Exception e) {
					Log.error(TAG, "Cannot purchase subscription", e);
					if (PurchaseFragment.this.getActivity() != null) {
						String msg = PurchaseFragment.this.getActivity().getString(R.string.subscription_not_enabled);
						Toast toast = Toast.makeText(PurchaseFragment.this.getActivity(), msg, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		});
		// Set the restore button listener
		restoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				restoreSubscription();
			}
		});
    
    return rootView;
  }

  private void restoreSubscription() {
    progressBar.setVisibility(View.VISIBLE);
    purchaseStatus.setVisibility(View.GONE);
    buyButton.setEnabled(false);
    restoreButton.setEnabled(false);
    // False skips fetching item details, since only owned purchases are needed; the answer arrives
    // in onQueryInventoryFinished.
    iabHelper.queryInventoryAsync(false, this);
  }

  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Registers with the host so that it can forward billing results here.
    if (activity instanceof PurchaseFragmentContainer) {
      PurchaseFragmentContainer container = (PurchaseFragmentContainer)activity;
      container.onAttachPurchaseFragment(this);
    }
    else {
      Log.error(TAG, "Purchase fragment must be hold by an activity implementing the PurchaseFragmentContainer interface");
    }
  }
  
  public boolean handleActivityResult(int requestCode) {
		return requestCode == IAB_REQUEST_CODE;
	}

  public void onDetach() {
    super.onDetach();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  public void onDestroy() {
    // Releases the billing connection; the helper is null when no setup was started.
    super.onDestroy();
    if (iabHelper != null) {
      iabHelper.dispose();
    }
  }

  @Override
  public void onIabSetupFinished(IabResult result) {
    // Enables the purchase controls on the UI thread regardless of the setup result.
    getActivity().runOnUiThread(new Runnable() {
      public void run() {
        enablePurchase();
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (Log.isLoggable(Log.DEBUG)) {
      Log.debug(TAG, "Purchase process completed " + resultCode);
    }
    if (iabHelper != null) {
      // The helper finishes the purchase flow from this result and then calls
      // onIabPurchaseFinished.
      iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
    else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Shows the not-subscribed state with both actions available and the progress bar hidden.
   */
  private void enablePurchase() {
    buyButton.setEnabled(true);
    restoreButton.setEnabled(true);
    purchaseStatus.setText(R.string.subscription_invalid);
    purchaseStatus.setVisibility(View.VISIBLE);
    purchaseDate.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
  }

  private void updatePurchaseStatus(boolean active, long subscriptionDate) {
    purchaseStatus.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    purchaseStatus.setText(active ? R.string.subscription_valid : R.string.subscription_invalid);
    if (active) {
      restoreButton.setEnabled(false);
      buyButton.setEnabled(false);
      // A positive time is formatted with the default date format; otherwise the date view is left
      // unchanged.
      if (subscriptionDate > 0) {
        Date date = new Date(subscriptionDate);
        String printableDate = DateFormat.getInstance().format(date);
        purchaseDate.setText(printableDate);
        purchaseDate.setVisibility(View.VISIBLE);
      }
    }
    else {
      restoreButton.setEnabled(true);
      buyButton.setEnabled(true);
      purchaseDate.setVisibility(View.GONE);
      // The fragment may be detached by the time this runs, so the toast is skipped when there is
      // no activity.
      if (getActivity()!=null) {
			  String msg = getActivity().getString(R.string.subscription_not_enabled);
			  Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
			  toast.show();
      }
    }
  }
  
  /**
   * Called on purchase termination
   */
  @Override
  public void onIabPurchaseFinished(IabResult result, Purchase info) {
    Log.debug(TAG, "Purchase completed " + result);
    // Reads the configuration through the activity, so this callback expects the fragment to still
    // be attached.
    final Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
    long purchaseTime = 0;
    boolean active = false;
		boolean restore = false;
    // On success the purchase time is stored. "Already owned" starts a restore query and leaves
    // the stored time as it is. Any other failure stores -1, no subscription. The UI update then runs on the UI
    // thread.
    if (result.isSuccess()) {
      purchaseTime = info.getPurchaseTime();
      config.setSubscriptionPurchaseTime(purchaseTime);
      active = true;
    }
		else if (result.getResponse() == 7) { // item already owned: restore it
			active = false;
			restore = true;
		}
    else {
      config.setSubscriptionPurchaseTime(-1);
      active = false;
    }
    // Copied into final locals so the UI-thread runnable can read them.
    final long pTime = purchaseTime;
    final boolean activeFlag = active;
		final boolean restoreFlag = restore;
    getActivity().runOnUiThread(new Runnable() {
      public void run() {
				// A restore shows the progress bar and disables the buttons while the inventory
				// query runs.
				if (restoreFlag) {
					restoreSubscription();
				}
				else {
					updatePurchaseStatus(activeFlag, pTime);
				}
      }
    });
  }

  /**
   * Called when the inventory query started by iabHelper.queryInventoryAsync() completes
   */
  @Override
  public void onQueryInventoryFinished(IabResult result, Inventory inv) {
    if (Log.isLoggable(Log.DEBUG)) {
      Log.debug(TAG, "QueryInventory finished with result " + result);
    }
    long purchaseTime = 0;
    boolean active = false;
    // A failed query, or one that finds no purchase for the configured SKU, reports inactive but
    // leaves the stored purchase time untouched.
    if (result.isSuccess()) {
      Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
      String sku = config.getIABSubscriptionSKU();
      Purchase purchase = inv.getPurchase(sku);
      if (purchase != null) {
        if (Log.isLoggable(Log.DEBUG)) {
          Log.debug(TAG, "Purchase available in inventory");
        }
        purchaseTime = purchase.getPurchaseTime();
        if (Log.isLoggable(Log.DEBUG)) {
          Log.debug(TAG, "Purchase Time = " + purchaseTime);
        }
        // Storing the time makes the next view of this screen skip billing setup and show the
        // subscription as valid.
        config.setSubscriptionPurchaseTime(purchaseTime);
        active = true;
      }
      else {
        active = false;
      }
    }
    else {
      active = false;
    }
    final long pTime = purchaseTime;
    final boolean activeFlag = active;
    getActivity().runOnUiThread(new Runnable() {
      public void run() {
        updatePurchaseStatus(activeFlag, pTime);
      }
    });
  }
}
