/*
 * An app store billing service that sells nothing (the app store can't be had): billing is
 * supported, and every request gets a request id, but a purchase request returns no purchase
 * intent and no purchase is ever sent.
 */
package host;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.android.vending.billing.IMarketBillingService;

public class UnpaidStore extends IMarketBillingService.Stub {
	private long nextRequestId = 1;
	/** The methods asked for, in order. */
	public final List<String> methods = Collections.synchronizedList(new ArrayList<String>());

	public synchronized Bundle sendBillingRequest(Bundle request) {
		methods.add(request.getString("BILLING_REQUEST"));
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		if (!"CHECK_BILLING_SUPPORTED".equals(request.getString("BILLING_REQUEST")))
			response.putLong("REQUEST_ID", nextRequestId++);
		return response;
	}
}
