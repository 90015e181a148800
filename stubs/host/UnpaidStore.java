/*
 * An app store billing service that sells nothing (the app store can't be had): billing is
 * supported, and every request gets a request id, but a purchase request returns no purchase
 * intent and no purchase is ever sent.
 */
package host;

import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

public class UnpaidStore extends IMarketBillingService.Stub {
	private long nextRequestId = 1;

	public synchronized Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(request.getString("BILLING_REQUEST"))) {
			response.putInt("RESPONSE_CODE", 0);
		} else {
			response.putInt("RESPONSE_CODE", 0);
			response.putLong("REQUEST_ID", nextRequestId++);
		}
		return response;
	}
}
