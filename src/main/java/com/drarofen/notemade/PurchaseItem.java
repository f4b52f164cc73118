/*
 * Shows the purchase screen for one in-app product and runs its purchase through the Google Play
 * Billing Library. onCreate builds the themed screen and starts the BillingClient connection, with
 * this activity as both the state listener and the purchases listener. When setup succeeds,
 * onBillingSetupFinished loads the product's price asynchronously and queries owned purchases,
 * switching between the purchase layout and an error message. The buy button launches the billing
 * flow with the loaded SkuDetails. onPurchasesUpdated marks the product as owned, acknowledges it
 * if needed and records the result through Utils.updateProductEditionFlg. onDestroy closes the
 * connection.
 */
package com.drarofen.notemade;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PurchaseItem extends AppCompatActivity implements BillingClientStateListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener
{
	private BillingClient mBillingClient;

	private LinearLayout mLayoutPurchase;
	private TextView mTxtMessage;
	private Button mBtnBuyAdsOff;
	private TextView mLblAdsOffPrice;
	private TextView mLblAdsOffPurchased;

	SharedPreferences mPrefs;
	/**
	 * Set only when the price query returns the product; until then the buy button does nothing.
	 */
	private SkuDetails mAdsOffDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Utils.setScreenTheme(this, prefs.getInt("KEY_APP_THEME_COLOR_NO", 0));
		setContentView(R.layout.purchase_item_form);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundResource(Utils.getDesignId(this, prefs.getString("KEY_APP_DESIGN", "bg_shape_1_12")));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.app_name));
		getSupportActionBar().setSubtitle(getString(R.string.label_purchase));

		Utils.adjustScreenSize(this, (LinearLayout)findViewById(R.id.layout_screen));

		mLayoutPurchase = (LinearLayout)findViewById(R.id.layout_purchase);
		mTxtMessage = (TextView)findViewById(R.id.txt_message);
		mLblAdsOffPrice = (TextView)findViewById(R.id.lbl_adsOffPrice);
		mLblAdsOffPurchased = (TextView)findViewById(R.id.lbl_adsOffPurchased);
		mBtnBuyAdsOff = (Button)findViewById(R.id.btn_buyAdsOff);

		// Because this activity is the listener, results of the billing flow arrive in
		// onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		// BillingClientの準備
		mBillingClient.startConnection(this);
	}

	@Override
	public void onDestroy()
	{
		if (mBillingClient != null) mBillingClient.endConnection();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}

	/**
	 * Handles the buy button and starts the billing flow only once both the client and the product
	 * details exist.
	 */
	public void onClickButton(View view)
	{
		switch (view.getId())
		{
			case R.id.btn_buyAdsOff:
				if (mAdsOffDetails != null && mBillingClient != null)
				{
					BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(mAdsOffDetails).build();
					// The outcome comes back asynchronously through onPurchasesUpdated, not as a
					// return value here.
					mBillingClient.launchBillingFlow(this, flowParams);
				}
				break;
		}
	}

	// 以下 BillingClientStateListener インターフェースの実装
	@Override
	public void onBillingSetupFinished(BillingResult billingResult)
	{
		// Product details and owned purchases are queried only after a successful setup. Any other
		// response code shows the connection failure message and hides the purchase layout.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			List<String> skuList = new ArrayList<> ();
			skuList.add("product_edition");

			// 非同期で商品を検索
			SkuDetailsParams.Builder skuParam = SkuDetailsParams.newBuilder();
			skuParam.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			mBillingClient.querySkuDetailsAsync(skuParam.build(), new SkuDetailsResponseListener()
			{
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
				{
					// An OK reply that does not include the product still shows the purchase
					// layout, but the price stays empty and mAdsOffDetails stays null, so the buy
					// button does nothing.
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
					{
						if (skuDetailsList != null)
						{
							for (SkuDetails details : skuDetailsList)
							{
								if (details.getSku().equals("product_edition"))
								{
									mAdsOffDetails = details;
									mLblAdsOffPrice.setText(details.getPrice());
								}
							}
						}
						mTxtMessage.setVisibility(View.GONE);
						mLayoutPurchase.setVisibility(View.VISIBLE);
					}
					else
					{
						mTxtMessage.setVisibility(View.VISIBLE);
						mTxtMessage.setText(R.string.msg_failed_connect_google);
						mTxtMessage.setTextColor(getResources().getColor(R.color.red));
						mLayoutPurchase.setVisibility(View.GONE);
					}
				}
			});

			// This query returns its result directly, so the purchased state can appear before the
			// asynchronous price reply arrives.
			Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
			if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null)
			{
				if (purchasesResult.getPurchasesList().size() > 0)
				{
					// find purchased item
					for (Purchase purchase : purchasesResult.getPurchasesList())
					{
						// An owned product replaces the buy button and price with the purchased
						// label.
						switch (purchase.getSku())
						{
							case "product_edition":
								mLblAdsOffPurchased.setVisibility(View.VISIBLE);
								mBtnBuyAdsOff.setVisibility(View.GONE);
								mLblAdsOffPrice.setVisibility(View.GONE);
								break;
						}
					}
				}
			}
		}
		else
		{
			mTxtMessage.setVisibility(View.VISIBLE);
			mTxtMessage.setText(R.string.msg_failed_connect_google);
			mTxtMessage.setTextColor(getResources().getColor(R.color.red));
			mLayoutPurchase.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBillingServiceDisconnected()
	{
	}
	// 以上 BillingClientStateListener インターフェースの実装

	// 以下 PurchasesUpdatedListener インターフェースの実装
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
	{
		// A cancelled or failed result, or a null list, leaves both the screen and the stored flag
		// unchanged.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
		{
			// The flag is stored after the loop whatever its value, so an OK update that lists
			// only pending purchases records false.
			boolean productEditionFull = false;
			for (Purchase purchase : list)
			{
				// A pending purchase is skipped here until an update reports it as PURCHASED.
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
				switch (purchase.getSku())
				{
					case "product_edition":
						productEditionFull = true;
						mBtnBuyAdsOff.setVisibility(View.GONE);
						mLblAdsOffPrice.setVisibility(View.GONE);
						mLblAdsOffPurchased.setVisibility(View.VISIBLE);
						// Only a purchase that has not yet been acknowledged is acknowledged, and
						// the reply goes to onAcknowledgePurchaseResponse.
						if (!purchase.isAcknowledged())
						{
							// 購入を承認する
							AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder();
							acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
							mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this);
						}
						break;
				}
			}
			Utils.updateProductEditionFlg(this, productEditionFull, mPrefs);
		}
	}

	// 以上 PurchasesUpdatedListener インターフェースの実装

	// 以下 AcknowledgePurchaseResponseListener インターフェースの実装
	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult)
	{
		// 処理なし
	}
	// 以上 AcknowledgePurchaseResponseListener インターフェースの実装
}
