/*
 * Wraps the remote in-app billing service (IMarketBillingService) in a request/response flow.
 * Callers build Request subclasses and pass them to Service.sendRequest, which runs them at once
 * while bound or queues them until onServiceConnected. Each run() sends its bundle synchronously
 * and records the returned request id. Later results arrive as broadcasts that Receiver forwards
 * to Service.onStart, which matches response codes to sent requests by id, fetches purchase
 * details for notifications, and checks signed purchase data against nonces issued by Security
 * before handing it to waiting requests and listeners. SubscriptionManager sits on top, keeping
 * subscription states in a JSON file; all registries are static, so every Service instance shares
 * them.
 */
package com.syrozo.mycalendarmobile;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
	
	public static class Service extends android.app.Service implements ServiceConnection {
		/**
		 * Static so every Service instance sees the same binder; set in onServiceConnected and
		 * cleared in onServiceDisconnected. sendRequest runs a request only while this is
		 * non-null, because Request.run calls through getMarket.
		 */
		private static IMarketBillingService mService = null;
		/**
		 * Requests waiting for a bind to finish, in arrival order; onServiceConnected drains them
		 * from the head.
		 */
		private static LinkedList<Request> mPendingRequests = new LinkedList<Request>();
		/**
		 * Requests keyed by the id the remote service returned, waiting for their asynchronous
		 * RESPONSE_CODE broadcast; an entry is removed once its code is delivered.
		 */
		private static HashMap<Long, Request> mSentRequests = new HashMap<Long, Request>();
		private static ArrayList<OnPurchaseStateChangedListener> purchaseStateChangedListeners = new ArrayList<OnPurchaseStateChangedListener>();
		
		public static IMarketBillingService getMarket() { return mService; }
		
		public static interface OnPurchaseStateChangedListener {
			void onPurchaseStateChanged(PurchaseStateChange purchaseStateChange);
		}
		/**
		 * An instance method that writes the static list, so a listener added through any Service
		 * instance receives every verified change; adding the same listener twice has no effect.
		 */
		public void addOnPurchaseStateChangedListener(OnPurchaseStateChangedListener listener) {
			if (purchaseStateChangedListeners.contains(listener) == false)
				purchaseStateChangedListeners.add(listener);
		}
		public void removeOnPurchaseStateChangedListener(OnPurchaseStateChangedListener listener) {
			purchaseStateChangedListeners.remove(listener);
		}
		
		@Override
		public void onCreate() {
			// Binding starts on creation so that queued requests can be flushed when
			// onServiceConnected fires.
			bindToMarketBillingService();
		}
		
		// HACK CODE
		public void setContext(Context context) {
			// attachBaseContext gives an instance the system did not create a base Context, which
			// bindService and getPackageName (used by the Request constructor) delegate to.
			attachBaseContext(context);
		}
		
		@Override
		public void onStart(Intent intent, int startId) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(ACTION_RESPONSE_CODE)) {
						// Missing extras default to the -1 sentinel id and the generic error code
						// 6; a -1 id never matches, since sendRequest does not store that id.
						long requestId = intent.getLongExtra(INAPP_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
						int responseCode = intent.getIntExtra(INAPP_RESPONSE_CODE, BILLING_RESULT_ERROR);
						Request request = mSentRequests.get(requestId);
						if (request != null) {
							request.onResponseCodeReceived(responseCode);
							// Removing after delivery makes a repeated broadcast for the same id a
							// no-op.
							mSentRequests.remove(requestId);
						}
					} else if (action.equals(ACTION_NOTIFY)) {
						String notifyId = intent.getStringExtra(NOTIFICATION_ID);
						// A notification carries only an id; the details come back later as a
						// PURCHASE_STATE_CHANGED broadcast that this GET_PURCHASE_INFORMATION
						// request triggers.
						Request request = new Request.GetPurchaseInformation(new String[] { notifyId }, this);
						sendRequest(request);
					} else if (action.equals(ACTION_PURCHASE_STATE_CHANGED)) {
						String signedData = intent.getStringExtra(INAPP_SIGNED_DATA);
						String signature = intent.getStringExtra(INAPP_SIGNATURE);
						// A null result means the signature check failed, the JSON did not parse,
						// or the nonce was unknown or already used; the broadcast is then dropped
						// and no notifications are confirmed.
						PurchaseStateChange purchaseState = Security.verifyPurchaseStateChange(signedData, signature);
						if (purchaseState != null) {
							// The signed nonce links this change to the RestoreTransactions
							// request that generated it, if that request is still registered.
							Request.RestoreTransactions restoreRequest = Request.RestoreTransactions.getRestoreRequest(purchaseState.getNonce());
							if (restoreRequest != null)
								restoreRequest.onPurchaseStateChangeReceived(purchaseState);
							
							ArrayList<PurchaseInformation> purchases = purchaseState.getOrders();
							ArrayList<String> notifyIds = new ArrayList<String>();
							for (int i = 0; i < purchases.size(); i++) {
								PurchaseInformation purchaseInfo = purchases.get(i);
								String notificationId = purchaseInfo.getNotificationId();
								if (notificationId != null)
									notifyIds.add(notificationId);
								// Pending purchases are matched by product id, so any order for
								// that product completes the waiting InAppPurchase.
								Request.InAppPurchase purchaseRequest = Request.InAppPurchase.getPurchaseRequest(purchaseInfo.getProductId());
								if (purchaseRequest != null)
									purchaseRequest.onPurchaseInformationReceived(purchaseInfo);
							}
							
							// Iterating a copy lets a listener add or remove listeners during
							// dispatch; each call is wrapped so one throwing listener neither
							// stops the others nor prevents the confirmation below.
							ArrayList<OnPurchaseStateChangedListener> stateListeners = new ArrayList<OnPurchaseStateChangedListener>();
							stateListeners.addAll(purchaseStateChangedListeners);
							for (int i = 0; i < stateListeners.size(); i++) {
								try {
									stateListeners.get(i).onPurchaseStateChanged(purchaseState);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Confirmation is sent only after the listeners have run; orders
							// without a notification id add nothing, and an empty list sends no
							// request.
							if (notifyIds.size() > 0) {
								String[] notifyIdsArray = new String[notifyIds.size()];
								notifyIds.toArray(notifyIdsArray);
								Request request = new Request.ConfirmNotifications(notifyIdsArray, this);
								sendRequest(request);
							}
						}
					}
				}
			}
		}
		
		/**
		 * True only when bindService accepted the bind; the binder itself arrives later in
		 * onServiceConnected. A refusal or an exception gives false.
		 */
		public boolean bindToMarketBillingService() {
			boolean result = false;
			try {
				Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION);
				// The test host, and newer platforms, refuse an implicit service intent: name the store's package.
				intent.setPackage("com.android.vending");
				boolean didBind = bindService(intent, this, Context.BIND_AUTO_CREATE);
				if (didBind)
					return true;
				else
					Log.e(Service.class.getName(), "Could not bind to the MarketBillingService.");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		public IBinder onBind(Intent intent) {
			// Returning null means clients cannot bind here; the service is reached through
			// startService from Receiver or used directly as an object.
			return null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMarketBillingService.Stub.asInterface(service);
			// On a connected service, sendRequest removes the request from the queue before
			// running it, so the loop advances. The identity check stops the loop if the head did
			// not change, and a false return from sendRequest also ends draining.
			while (mPendingRequests.size() > 0) {
				Request request = mPendingRequests.peek();
				if (sendRequest(request)) {
					// Stop if the request stayed at the head of the queue
					if (mPendingRequests.peek() == request)
						break;
				} else
					break;
			}
		}
		
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, the next sendRequest rebinds and queues the request instead of
			// running it.
			mService = null;
		}
		
		public static boolean isServiceConnected() {
			return mService != null;
		}
		
		/**
		 * Three outcomes. Connected: run now and, if a valid id came back, wait for its response
		 * code. Not connected but the bind started: queue the request once and return true. Bind
		 * refused: fail the request through error() and return false. A true result does not mean
		 * the request succeeded.
		 */
		public boolean sendRequest(Request request) {
			boolean result = true;
			if (isServiceConnected()) {
				// Removing first keeps a queued request that is sent again from being left in the
				// queue and run a second time.
				mPendingRequests.remove(request);
				long requestId = request.run();
				if (requestId != BILLING_RESPONSE_INVALID_REQUEST_ID)
					mSentRequests.put(requestId, request);
			} else if (bindToMarketBillingService()) {
				if (mPendingRequests.contains(request) == false)
					mPendingRequests.add(request);
			} else {
				result = false;
				request.error();
			}
			return result;
		}
		
	}
	
	/**
	 * Copies the action and extras of each billing broadcast into an explicit intent for Service,
	 * so all handling happens in Service.onStart.
	 */
	public static class Receiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					Intent serviceIntent = new Intent(action);
					serviceIntent.putExtras(intent);
					serviceIntent.setClass(context, Service.class);
					context.startService(serviceIntent);
				}
			}
		}
	}
	
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	
	/**
	 * Broadcast actions that Service.onStart dispatches on.
	 */
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	
	// Billing Request Constants
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	/**
	 * Values for the ITEM_TYPE key; CheckBillingSupport and the purchase requests choose between
	 * them.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBSCRIPTION = "subs";
	
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	
	// Billing Request Calls
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String BILLING_METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String BILLING_METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String BILLING_METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
	public static final String BILLING_METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
	
	// Billing Response
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * Sentinel for no request id: run() returns it when the call failed or no bundle came back,
	 * and sendRequest then does not wait for a response code.
	 */
	public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
	
	// Inapp Response
	public static final String INAPP_RESPONSE_CODE = "response_code";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_REQUEST_ID = "request_id";
	
	// API Response Constants
	public static final int BILLING_RESULT_OK = 0;
	/**
	 * Compared against both the synchronous RESPONSE_CODE in a response bundle and the
	 * asynchronous response_code extra; code 0 is the only value this class treats as success.
	 */
	public static final int BILLING_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESULT_ERROR = 6;
	
	/**
	 * Read-only view over one order object from signed purchase JSON; every getter tolerates a
	 * null object and returns null or -1.
	 */
	public static class PurchaseInformation {
		/**
		 * isPurchased and isActive treat only state 0 as owning the item; the other states, and a
		 * missing state (-1), count as not owned.
		 */
		public static final int PURCHASE_STATE_PURCHASED = 0;
		public static final int PURCHASE_STATE_CANCELLED = 1;
		public static final int PURCHASE_STATE_REFUNDED = 2;
		public static final int PURCHASE_STATE_EXPIRED = 3;
		
		private JSONObject data = null;
		
		public PurchaseInformation(JSONObject data) { this.data = data; }
		
		public static PurchaseInformation fromJSON(JSONObject data) { return new PurchaseInformation(data); }
		/**
		 * Returns the wrapped object itself, so SubscriptionState.toJSON stores this same
		 * instance.
		 */
		public JSONObject toJSON() { return data; }
		
		public String getProductId() { return data != null ? data.optString("productId", null) : null; }
		public int getPurchaseState() { return data != null ? data.optInt("purchaseState", -1) : -1; }
		public String getNotificationId() { return data != null ? data.optString("notificationId", null) : null; }
		public String getPurchaseToken() { return data != null ? data.optString("purchaseToken", null) : null; }
		/**
		 * An order counts as a subscription when it has a purchaseToken; purchaseStateChanged uses
		 * this to skip one-time purchases.
		 */
		public boolean isSubscription() { return getPurchaseToken() != null; }
		
		public String toString() {
			return super.toString() + ": " + data;
		}
	}
	
	/**
	 * Verified PURCHASE_STATE_CHANGED payload made of a nonce and an orders array.
	 */
	public static class PurchaseStateChange {
		private JSONObject data = null;
		private ArrayList<PurchaseInformation> orders = null;
		
		public PurchaseStateChange(JSONObject data) { this.data = data; }
		
		public long getNonce() { return data != null ? data.optLong("nonce", -1) : -1; }
		/**
		 * Parses the orders once and caches them, then returns a fresh list on each call so
		 * callers cannot change the cache. A non-object array element becomes a
		 * PurchaseInformation over null, whose getters return null or -1.
		 */
		public ArrayList<PurchaseInformation> getOrders() {
			if (orders == null) {
				orders = new ArrayList<PurchaseInformation>();
				JSONArray jorders = data != null ? data.optJSONArray("orders") : null;
				if (jorders != null) {
					PurchaseInformation data = null;
					for (int i = 0; i < jorders.length(); i++) {
						data = new PurchaseInformation(jorders.optJSONObject(i));
						orders.add(data);
					}
				}
			}
			ArrayList<PurchaseInformation> copy = new ArrayList<PurchaseInformation>();
			copy.addAll(orders);
			return copy;
		}
		
		public String toString() {
			return super.toString() + ": " + data;
		}
	}
	
	/**
	 * Nonces are single-use: generateNonce records each one, and verifyPurchaseStateChange accepts
	 * data only when its nonce is recorded, then removes it.
	 */
	public static class Security {
		private static final SecureRandom RANDOM = new SecureRandom();
		private static HashSet<Long> sKnownNonces = new HashSet<Long>();
		
		public static long generateNonce() {
			long result = RANDOM.nextLong();
			sKnownNonces.add(result);
			return result;
		}
		
		public static void removeNonce(long nonce) { sKnownNonces.remove(nonce); }
		public static boolean isNonceKnown(long nonce) { return sKnownNonces.contains(nonce); }
		
		@TargetApi(Build.VERSION_CODES.FROYO)
		public static PublicKey generatePublicKey(String encodedPublicKey) {
			// Returns null when the Base64 text or the X.509 key spec cannot be decoded, because
			// the exception is swallowed.
			PublicKey result = null;
			try {
				byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
				KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
				result = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
			} catch (Exception e) {}
			return result;
		}
		
		@TargetApi(Build.VERSION_CODES.FROYO)
		public static boolean verify(PublicKey publicKey, String signedData, String signature) {
			// False on a bad signature or on any exception, including a signature string that does
			// not decode.
			boolean result = false;
			try {
				Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
				sig.initVerify(publicKey);
				sig.update(signedData.getBytes());
				if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
					result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Builds the key, rejects null or empty data, verifies the signature, parses the JSON,
		 * then requires and consumes a known nonce. Example: data carrying the nonce issued by a
		 * GetPurchaseInformation request passes once, and a replay of the same data returns null
		 * because that nonce was removed.
		 */
		public static PurchaseStateChange verifyPurchaseStateChange(String signedData, String signature) {
			PublicKey publicKey = generatePublicKey(GooglePlayPublicKey());
			if (signedData != null && signedData.length() > 0) {
				if (verify(publicKey, signedData, signature)) {
					JSONObject data = null;
					try {
						data = new JSONObject(signedData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (data != null) {
						PurchaseStateChange result = new PurchaseStateChange(data);
						long nonce = result.getNonce();
						if (Security.isNonceKnown(nonce)) {
							Security.removeNonce(nonce);
							return result;
						}
					}
				}
					
			}
			return null;
		}
		
		/**
		 * RSA key decoding from X.509 bytes and SHA1withRSA signature checking.
		 */
		private static final String KEY_FACTORY_ALGORITHM = "RSA";
		private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
		
		/**
		 * Base64 text of the X.509-encoded RSA public key used to check signed purchase data.
		 */
		private static String GooglePlayPublicKey() {
			return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		}
	}
	
	/**
	 * Holds the request bundle, the raw response, the id and status flags; subclasses add
	 * method-specific extras in their constructors and decide in run or onResponseCodeReceived
	 * when to call success or error.
	 */
	public static class Request {
		public static class CheckBillingSupport extends Request {
			private boolean billingSupported = false;
			public CheckBillingSupport(String itemType, Service service) {
				super(BILLING_METHOD_CHECK_BILLING_SUPPORTED, service);
				if (itemType != null)
					getRequestBundle().putString(BILLING_REQUEST_ITEM_TYPE, itemType);
			}
			
			public boolean isBillingSupported() { return billingSupported; }
			
			/**
			 * Completes synchronously, because the response bundle itself carries the support
			 * result; billing counts as supported when the code equals 0.
			 */
			public long run() {
				long requestId = super.run();
				Bundle response = getResponse();
				if (response != null) {
					int responseCode = response.getInt(BILLING_RESPONSE_RESPONSE_CODE);
					billingSupported = responseCode == BILLING_RESULT_OK;
					success();
				} else
					error();
				return requestId;
			}
		}
		
		public static class ConfirmNotifications extends Request {
			public ConfirmNotifications(String[] notifyIds, Service service) {
				super(BILLING_METHOD_CONFIRM_NOTIFICATIONS, service);
				// Each confirmation gets a fresh nonce from Security alongside the ids to confirm.
				getRequestBundle().putLong(BILLING_REQUEST_NONCE, Security.generateNonce());
				getRequestBundle().putStringArray(BILLING_REQUEST_NOTIFY_IDS, notifyIds);
			}
			
			/**
			 * Normally completes later through onResponseCodeReceived; without an id it fails at
			 * once, since the request could never be matched in mSentRequests.
			 */
			public long run() {
				long requestId = super.run();
				if (requestId == BILLING_RESPONSE_INVALID_REQUEST_ID)
					error();
				return requestId;
			}
			
			public void onResponseCodeReceived(int responseCode) {
				super.onResponseCodeReceived(responseCode);
				if (responseCode == BILLING_RESULT_OK)
					success();
				else
					error();
			}
		}
		
		public static class GetPurchaseInformation extends Request {
			public GetPurchaseInformation(String[] notifyIds, Service service) {
				super(BILLING_METHOD_GET_PURCHASE_INFORMATION, service);
				getRequestBundle().putLong(BILLING_REQUEST_NONCE, Security.generateNonce());
				getRequestBundle().putStringArray(BILLING_REQUEST_NOTIFY_IDS, notifyIds);
			}
			
			/**
			 * Completes as soon as any response bundle arrives; the purchase data itself comes
			 * separately as PURCHASE_STATE_CHANGED, which Service.onStart handles.
			 */
			public long run() {
				long requestId = super.run();
				if (getResponse() != null)
					success();
				else
					error();
				return requestId;
			}
		}
		
		public static class RestoreTransactions extends Request {
			/**
			 * Keyed by nonce so that Service.onStart can find the request from verified data;
			 * entries are removed on success or error.
			 */
			private static HashMap<Long, RestoreTransactions> mRestoreTransactions = new HashMap<Long, RestoreTransactions>();
			
			private long nonce = -1;
			private PurchaseStateChange purchaseState = null;
			
			public RestoreTransactions(Service service) {
				super(BILLING_METHOD_RESTORE_TRANSACTIONS, service);
				nonce = Security.generateNonce();
				getRequestBundle().putLong(BILLING_REQUEST_NONCE, nonce);
			}
			
			public static RestoreTransactions getRestoreRequest(long nonce) { return mRestoreTransactions.get(nonce); }
			
			public long getNonce() { return nonce; }
			
			public long run() {
				// Registered before sending so that a state-change broadcast arriving after run
				// returns can still find this request.
				mRestoreTransactions.put(getNonce(), this);
				long requestId = super.run();
				if (requestId == BILLING_RESPONSE_INVALID_REQUEST_ID)
					error();
				return requestId;
			}
			
			/**
			 * Either this or an OK response code completes the request, and whichever comes first
			 * wins; when the OK code arrives first the request is unregistered and
			 * getPurchaseStateChange stays null.
			 */
			public void onPurchaseStateChangeReceived(PurchaseStateChange purchaseState) {
				this.purchaseState = purchaseState;
				success();
			}
			
			public PurchaseStateChange getPurchaseStateChange() { return purchaseState; }
			
			public void onResponseCodeReceived(int responseCode) {
				super.onResponseCodeReceived(responseCode);
				if (responseCode == BILLING_RESULT_OK)
					success();
				else
					error();
			}
			
			/**
			 * Both completion paths unregister: error() with no argument reaches the
			 * error(Exception) override below through dynamic dispatch.
			 */
			public void success() {
				super.success();
				mRestoreTransactions.remove(getNonce());
			}
			
			public void error(Exception e) {
				super.error(e);
				mRestoreTransactions.remove(getNonce());
			}
		}
		
		public static class InAppPurchase extends Request {
			/**
			 * Keyed by product id, so a second purchase of the same product replaces the first in
			 * the map.
			 */
			private static HashMap<String, InAppPurchase> mPurchases = new HashMap<String, InAppPurchase>();
			public static InAppPurchase getPurchaseRequest(String productId) { return mPurchases.get(productId); }
			private String productId = null;
			public InAppPurchase(String itemId, Service service) {
				super(BILLING_METHOD_REQUEST_PURCHASE, service);
				productId = itemId;
				getRequestBundle().putString(BILLING_REQUEST_ITEM_TYPE, ITEM_TYPE_INAPP);
				getRequestBundle().putString(BILLING_REQUEST_ITEM_ID, itemId);
			}
			
			public String getProductId() { return productId; }
			
			public long run() {
				// Registered before sending so that Service.onStart can match incoming orders by
				// product id.
				mPurchases.put(getProductId(), this);
				long requestId = super.run();
				Bundle response = getResponse();
				if (response != null) {
					// The response carries a PendingIntent for the purchase screen, launched from
					// the app's activity; the request then waits for purchase info. A launch
					// failure, a missing intent or no response bundle fails the request.
					PendingIntent pendingIntent = response.getParcelable(BILLING_RESPONSE_PURCHASE_INTENT);
					if (pendingIntent != null) {
						Intent i = new Intent();
						try {
							MyCalendarActivity.getMyCalendar().startIntentSender(pendingIntent.getIntentSender(), i, 0, 0, 0);
						} catch (Exception e) {
							error(e);
						}
					} else
						error();
				} else
					error();
				return requestId;
			}
			
			public void success() {
				super.success();
				mPurchases.remove(getProductId());
			}
			
			public void error(Exception e) {
				super.error(e);
				mPurchases.remove(getProductId());
			}
			
			private PurchaseInformation purchaseInfo = null;
			public void onPurchaseInformationReceived(PurchaseInformation purchaseInfo) {
				this.purchaseInfo = purchaseInfo;
				success();
			}
			
			public PurchaseInformation getPurchaseInformation() { return purchaseInfo; }
			/**
			 * True only when purchase info has arrived and its state is 0.
			 */
			public boolean isPurchased() { return purchaseInfo != null && purchaseInfo.getPurchaseState() == PurchaseInformation.PURCHASE_STATE_PURCHASED; }
		}
		
		/**
		 * Same flow as InAppPurchase; the constructor overwrites the inapp item type that super
		 * put with subs.
		 */
		public static class SubscriptionPurchase extends Request.InAppPurchase {
			public SubscriptionPurchase(String itemId, Service service) {
				super(itemId, service);
				getRequestBundle().putString(BILLING_REQUEST_ITEM_TYPE, ITEM_TYPE_SUBSCRIPTION);
			}
		}
		
		public static interface OnRequestDone {
			void onSuccess(Request request);
			void onError(Request request, Exception e);
		}
		
		private OnRequestDone onRequestDone = null;
		private Bundle requestBundle = new Bundle();
		private Bundle responseBundle = null;
		protected Exception exception = null;
		private boolean completed = false;
		private boolean started = false;
		private boolean errored = false;
		/**
		 * Stays at -1 until a response bundle with REQUEST_ID arrives.
		 */
		private long requestId = BILLING_RESPONSE_INVALID_REQUEST_ID;
		/**
		 * Stays at -1 until the asynchronous code is delivered.
		 */
		private int responseCode = -1;
		
		public Request(String method, Service service) {
			super();
			requestBundle.putString(BILLING_REQUEST_METHOD, method);
			requestBundle.putInt(BILLING_REQUEST_API_VERSION, 2);
			// The Service must have a base context here, because getPackageName delegates to it.
			requestBundle.putString(BILLING_REQUEST_PACKAGE_NAME, service.getPackageName());
		}
		
		/**
		 * A synchronous remote call; a RemoteException fails the request at once and leaves
		 * responseBundle null, so -1 is returned.
		 */
		public long run() {
			started = true;
			try {
				responseBundle = Service.getMarket().sendBillingRequest(requestBundle);
			} catch (RemoteException e) {
				error(e);
			}
			if (responseBundle != null)
				requestId = responseBundle.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
			return requestId;
		}
		
		public void onResponseCodeReceived(int responseCode) { this.responseCode = responseCode; }
		public int getResponseCode() { return responseCode; }
		
		public long getRequestId() { return requestId; }
		
		public void setOnRequestDone(OnRequestDone onRequestDone) { this.onRequestDone = onRequestDone; }
		
		protected Bundle getRequestBundle() { return requestBundle; }
		
		public Bundle getResponse() { return responseBundle; }
		
		/**
		 * The completed flag makes success and error one-shot and mutually exclusive, so the
		 * callback runs at most once per request.
		 */
		public void success() {
			if (!completed) {
				completed = true;
				errored = false;
				if (onRequestDone != null)
					onRequestDone.onSuccess(this);
			}
		}
		
		public void error() { error(null); }
		public void error(Exception e) {
			if (!completed) {
				completed = true;
				errored = true;
				exception = e;
				if (onRequestDone != null)
					onRequestDone.onError(this, getError());
			}
		}
		
		public boolean isComplete() { return completed; }
		public boolean isStarted() { return started; }
		public boolean didError() { return errored; }
		public Exception getError() { return exception; }
	}
	
	/**
	 * Keeps a JSON state, holding lastCheck and a map of subscriptions, in a file and caches it in
	 * memory. Verified purchase-state changes arrive through the listener that setBillingService
	 * registers, so setBillingService has to be called before any method here that sends requests.
	 */
	public static class SubscriptionManager {
		public static class SubscriptionState {
			private PurchaseInformation purchaseInformation = null;
			public SubscriptionState(PurchaseInformation purchaseInfo) { applyPurchaseInformation(purchaseInfo); }
			public void applyPurchaseInformation(PurchaseInformation purchaseInfo) { this.purchaseInformation = purchaseInfo; } // TODO: Check if each piece changes.
			
			/**
			 * When purchase_info is absent, the state wraps null info and is therefore inactive.
			 */
			public static SubscriptionState fromJSON(JSONObject data) {
				PurchaseInformation purchaseInfo = null;
				JSONObject purchaseJSON = data.optJSONObject("purchase_info");
				if (purchaseJSON != null)
					purchaseInfo = PurchaseInformation.fromJSON(purchaseJSON);
				return new SubscriptionState(purchaseInfo);
			}
			
			public JSONObject toJSON() {
				JSONObject result = new JSONObject();
				if (purchaseInformation != null) {
					try {
						result.put("purchase_info", purchaseInformation.toJSON());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return result;
			}
			
			/**
			 * Active only when the stored purchase state is 0; cancelled, refunded or expired
			 * orders make it inactive.
			 */
			public boolean isActive() { return purchaseInformation != null && purchaseInformation.getPurchaseState() == PurchaseInformation.PURCHASE_STATE_PURCHASED; }
			public String getProductId() { return purchaseInformation != null ? purchaseInformation.getProductId() : null; }
			public String getPurchaseToken() { return purchaseInformation != null ? purchaseInformation.getPurchaseToken() : null; }
		}
		
		private static String FILE = "subscriptions";
		/**
		 * 43200 s is 12 hours; checkSubscriptions multiplies by 1000 to compare it with
		 * millisecond timestamps.
		 */
		private static long CHECK_INTERVAL = 43200; // In Seconds (12 HOURS)
		private static JSONObject state = null;
		private static Request.CheckBillingSupport billingSupportRequest = null;
		private static Service billingService = null;
		/**
		 * Callbacks waiting for billingSupportRequest to complete; runCallbacks drains them in
		 * order.
		 */
		private static ArrayList<Runnable> onBillingSupportCheckedRunnables = new ArrayList<Runnable>();
		private static Service.OnPurchaseStateChangedListener onPurchaseStateChange = new Service.OnPurchaseStateChangedListener() {
			public void onPurchaseStateChanged(PurchaseStateChange purchaseStateChange) {
				purchaseStateChanged(purchaseStateChange);
			}
		};
		
		public static void setBillingService(Service service) {
			billingService = service;
			billingService.addOnPurchaseStateChangedListener(onPurchaseStateChange);
		}
		
		public static Service getBillingService() { return billingService; }
		
		/**
		 * Loaded lazily; a missing or unparsable file gives an empty object, so callers never
		 * receive null.
		 */
		private static JSONObject getState() {
			if (state == null) {
				String fileContents = MyCalendarActivity.getFileContents(MyCalendarActivity.getContext(), FILE);
				if (fileContents != null) {
					try {
						state = new JSONObject(fileContents);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (state == null)
					state = new JSONObject();
			}
			return state;
		}
		
		/**
		 * Rebuilds the subscriptions key from the in-memory map and writes the whole object, so a
		 * lastCheck set in purchaseStateChanged is saved along with it.
		 */
		private static void saveState() {
			JSONObject json = getState();
			
			// Save Subscriptions List
			JSONObject jSubs = new JSONObject();
			HashMap<String, SubscriptionState> subs = getSubscriptions();
			for (Map.Entry<String, SubscriptionState> pair : subs.entrySet()) {
				try {
					jSubs.put(pair.getKey(), pair.getValue().toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				json.put("subscriptions", jSubs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			MyCalendarActivity.setFileContents(MyCalendarActivity.getContext(), FILE, json.toString());
		}
		
		private static Date getLastSubscriptionCheck() {
			JSONObject json = getState();
			// Milliseconds since the epoch; 0 or an absent key means never checked and gives null.
			long checkTime = json.optLong("lastCheck", 0);
			return checkTime > 0 ? new Date(checkTime) : null;
		}
		
		/**
		 * Built from the stored subscriptions object on first use; after that the in-memory map is
		 * authoritative and saveState writes it back.
		 */
		private static HashMap<String, SubscriptionState> subscriptions = null;
		private static HashMap<String, SubscriptionState> getSubscriptions() {
			if (subscriptions == null) {
				subscriptions = new HashMap<String, SubscriptionState>();
				
				JSONObject json = getState();
				JSONObject subs = json.optJSONObject("subscriptions");
				if (subs != null) {
					JSONArray names = subs.names();
					if (names != null) {
						for (int i = 0; i < names.length(); i++) {
							// The keys of the stored object are product ids.
							String name = names.optString(i);
							if (name != null) {
								JSONObject js = subs.optJSONObject(name);
								if (js != null) {
									SubscriptionState st = SubscriptionState.fromJSON(js);
									if (st != null)
										subscriptions.put(name, st);
								}
							}
						}
					}
				}
			}
			return subscriptions;
		}
		
		public static ArrayList<SubscriptionState> getActiveSubscriptions() {
			ArrayList<SubscriptionState> result = new ArrayList<SubscriptionState>();
			HashMap<String, SubscriptionState> subs = getSubscriptions();
			for (Map.Entry<String, SubscriptionState> pair : subs.entrySet()) {
				SubscriptionState sub = pair.getValue();
				if (sub.isActive())
					result.add(sub);
			}
			return result;
		}
		
		public static boolean isSubscriptionActive(String productId) {
			SubscriptionState sub = getSubscriptionState(productId);
			return sub != null && sub.isActive();
		}
		
		public static SubscriptionState getSubscriptionState(String productId) {
			return getSubscriptions().get(productId);
		}
		
		/**
		 * Records the time, then creates or updates the state of each subscription order, counting
		 * a change only when its active status flips. Example: a stored state 0 receiving an order
		 * with state 1 goes from active to inactive, is tracked as ended, and triggers checkAds
		 * after saving.
		 */
		private static void purchaseStateChanged(PurchaseStateChange purchaseStateChange) {
			if (purchaseStateChange != null) {
				// Record the time of this check
				try {
					JSONObject json = getState();
					json.put("lastCheck", new Date().getTime());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				boolean subscriptionChanges = false;
				ArrayList<PurchaseInformation> orders = purchaseStateChange.getOrders();
				for (int i = 0; i < orders.size(); i++) {
					PurchaseInformation purchase = orders.get(i);
					if (purchase != null && purchase.isSubscription()) {
						SubscriptionState sub = getSubscriptionState(purchase.getProductId());
						boolean wasActive = false;
						if (sub == null) {
							sub = new SubscriptionState(purchase);
							// subscriptions is non-null here, because getSubscriptionState has
							// just gone through getSubscriptions.
							subscriptions.put(sub.getProductId(), sub);
						} else {
							wasActive = sub.isActive();
							sub.applyPurchaseInformation(purchase);
						}
						// New states start with wasActive false, so a new purchased order counts
						// as subscribed while a new non-purchased one is recorded without
						// tracking.
						if (sub.isActive() != wasActive) {
							subscriptionChanges = true;
							MyCalendarActivity.trackSubscriptionAction(sub.isActive() ? "subscribed" : "ended", sub.getProductId(), sub.getPurchaseToken());
						}
					}
				}
				// Saved even when nothing flipped, so the new lastCheck persists.
				saveState();
				if (subscriptionChanges && MyCalendarActivity.getMyCalendar() != null)
					MyCalendarActivity.getMyCalendar().checkAds();
			}
		}
		
		public static void checkSubscriptions() {
			// If we haven't done this recently, check for purchase info.
			Date d = getLastSubscriptionCheck();
			// Example: a check 13 hours ago gives 46,800,000 ms, more than 43,200,000, so a
			// restore is sent; 11 hours ago sends nothing. The resulting state change updates
			// lastCheck through the listener.
			if (d == null || new Date().getTime() - d.getTime() > CHECK_INTERVAL * 1000) {
				Request.RestoreTransactions restore = new Request.RestoreTransactions(getBillingService());
				getBillingService().sendRequest(restore);
			}
		}
		
		/**
		 * Runs toRun at once if the check has finished, otherwise queues it. The first call
		 * creates and sends the single CheckBillingSupport request and later calls reuse it;
		 * because that request completes inside run, queued callbacks run whenever sendRequest
		 * actually runs it, which may be after a bind.
		 */
		public static void setOnBillingSupportChecked(Runnable toRun) {
			if (billingSupportRequest != null && billingSupportRequest.isComplete())
				toRun.run();
			else
				onBillingSupportCheckedRunnables.add(toRun);
			if (billingSupportRequest == null) {
				billingSupportRequest = new Request.CheckBillingSupport(ITEM_TYPE_SUBSCRIPTION, getBillingService());
				
				final Runnable runCallbacks = new Runnable() {
					public void run() {
						while (onBillingSupportCheckedRunnables.size() > 0) {
							Runnable runMe = onBillingSupportCheckedRunnables.remove(0);
							try {
								runMe.run();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
				
				billingSupportRequest.setOnRequestDone(new Request.OnRequestDone() {
					public void onSuccess(Request request) {
						runCallbacks.run();
					}

					public void onError(Request request, Exception e) {
						// Errors drain the queue too, so waiters are never left pending; they then
						// read isBillingSupported, which stays false.
						runCallbacks.run();
					}
				});
				getBillingService().sendRequest(billingSupportRequest);
			}
		}
		
		public static void promptPurchase(String productId) {
			// The purchase completes through the InAppPurchase registry when matching purchase
			// info arrives; subscription state itself is updated only through
			// purchaseStateChanged.
			Request.SubscriptionPurchase buy = new Request.SubscriptionPurchase(productId, getBillingService());
			buy.setOnRequestDone(new Request.OnRequestDone() {
				public void onSuccess(Request request) {
					
				}

				public void onError(Request request, Exception e) {
					
				}
			});
			getBillingService().sendRequest(buy);
		}
		
		public static boolean isBillingSupported() {
			// False until the check has been created and has returned code 0.
			return billingSupportRequest != null && billingSupportRequest.isBillingSupported();
		}
	}
}
