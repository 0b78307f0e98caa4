package com.fd.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it (its JSON data). */
public class Purchase {
	String mSku;
	String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}
}
