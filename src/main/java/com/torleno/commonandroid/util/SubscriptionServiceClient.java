/*
 * Builds XML request bodies for a subscription web service, posts them over HTTPS with OkHttp and
 * reads the reply by plain text search. Each public request method formats its XML and calls
 * processRequest. processRequest rebuilds the certificate-pinned client through configureSSL,
 * posts to serverUrl plus a command path, and stores the raw reply, numeric code and messages in
 * instance fields that callers read through the getters. Every call replaces the previous results,
 * so concurrent requests on one instance overwrite each other's results. The server URL is kept in
 * default shared preferences under "Url" and reloaded when an instance is built.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SubscriptionServiceClient {

	static final String PROD_SERVER_URL = "https://www.subscriptions.example/mcds";

	static final String SANDBOX_SERVER_URL = "https://www.subscriptions.example/mcds";

	static final String MESSAGE_INTERNAL_SERVER_ERROR = "Subscription service error";

	/**
	 * Codes arrive in the reply's Code element. CODE_SERVER_COMMUNICATION_ERROR is the local
	 * default, kept when the post fails or the reply has no parsable Code.
	 */
	public final static int CODE_SUCCESS = 0;
	public final static int CODE_SERVER_COMMUNICATION_ERROR = -1;
	public final static int CODE_VALIDATION_ERROR = 1;
	public final static int CODE_DATA_ACCESS_ERROR = 2;
	public final static int CODE_ACCOUNT_ALREADY_EXISTS = 3;
	public final static int CODE_UNKNOWN_APPLICATION_ID = 4;
	public final static int CODE_WRONG_CREDENTIALS = 5;
	public final static int CODE_MAIL_TRANSPORT_ERROR = 6;
	public final static int CODE_INVALID_RECEIPT = 7;				
	public final static int CODE_RECEIPT_ALREADY_USED = 8;			
	public final static int CODE_MAX_DEVICES_COUNT_REACHED = 9;		
	public final static int CODE_PROMO_CODE_WRONG = 10;				
	public final static int CODE_ACCOUNT_LIMIT_FOR_DEVICE_REACHED = 11;				
	public final static int CODE_CAN_NOT_CONNECT_APPLE = 12;				
	public final static int CODE_ACCOUNT_DEACTIVATED = 13;				
	public final static int CODE_INVALID_ANDROID_PRODUCT_ID = 14;	
	public final static int CODE_INVALID_ACTIVATION_TIME = 15;		
	public final static int CODE_EMAIL_ALREADY_EXISTS= 16;				
	public final static int CODE_SERVER_SERVICE_NOT_AVAILABLE = 18;				
	
	/**
	 * Codes 8, 12 to 16 and 18 have no entry here, so for them processRequest uses the server's
	 * Cause text instead.
	 */
	Map<Integer, String> codeMessages;
	
	String serverUrl;

	public static final MediaType XML = MediaType.parse("text/xml");

	/**
	 * These four fields hold the results of the latest processRequest call and are reset at the
	 * start of each call.
	 */
	String response;
	int responseCode;
	String responseCodeMessage;
	String responseMessage;
    /**
     * These two fields are rebuilt by configureSSL on every request rather than once per instance.
     */
    CertificatePinner certPinner;
		
	DeviceUtil deviceUtil;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
	Context context;
	OkHttpClient okHttpClient;

	/**
	 * The context argument reads preferences before it is stored. serverUrl falls back to
	 * PROD_SERVER_URL when no "Url" preference was saved.
	 */
	public SubscriptionServiceClient(Context context) {
        codeMessages = new HashMap<Integer, String>();
		codeMessages.put(CODE_SUCCESS, "Request completed");
		codeMessages.put(CODE_SERVER_COMMUNICATION_ERROR, "Network error communicating with server");
		codeMessages.put(CODE_VALIDATION_ERROR, MESSAGE_INTERNAL_SERVER_ERROR);
		codeMessages.put(CODE_DATA_ACCESS_ERROR, MESSAGE_INTERNAL_SERVER_ERROR);
		codeMessages.put(CODE_ACCOUNT_ALREADY_EXISTS, "Account already exists");
		codeMessages.put(CODE_UNKNOWN_APPLICATION_ID, MESSAGE_INTERNAL_SERVER_ERROR);
		codeMessages.put(CODE_WRONG_CREDENTIALS, "Account not found or account credentials are incorrect");
		codeMessages.put(CODE_MAIL_TRANSPORT_ERROR, "Error attempting to send email");
		codeMessages.put(CODE_INVALID_RECEIPT, "Error validating purchase");
		codeMessages.put(CODE_MAX_DEVICES_COUNT_REACHED, "Maximum number of devices");
		codeMessages.put(CODE_PROMO_CODE_WRONG, "Invalid promotional code");
		codeMessages.put(CODE_ACCOUNT_LIMIT_FOR_DEVICE_REACHED, "Maximum number of accounts for device");
		
		deviceUtil = new DeviceUtil();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        
		serverUrl = prefs.getString("Url", PROD_SERVER_URL);
        this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * The URL is persisted with apply, an asynchronous write, so later instances start on the same
	 * server.
	 */
	public void setServerUrl(String url) {
        editor.putString("Url", url);
        editor.apply();
		this.serverUrl = url;
	}
		
	public String getResponse() {
		return response;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public String getResponseCodeMessage() {
		return responseCodeMessage;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}
	
	/**
	 * Only the MD5 hash of the password is sent. The Email element is added only for a non-null
	 * address, and results come back through the getters.
	 */
	public void registerAccount(String userName, String password, String emailAddress, String appName) {
					
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format("<Registration>\n" +
									"  <Credentials>\n" +
									"    <UserName>%s</UserName>\n" +
									"    <PasswordHash>%s</PasswordHash>\n" +
									"    <AppName>%s</AppName>\n" +
									"  </Credentials>\n" +
                                    "  <UserInfo></UserInfo>\n",
									escapeXml(userName), MD5Encoder.getMD5(password), appName));
		
		if(emailAddress != null) {
			sb.append(String.format("  <Email>%s</Email>\n", escapeXml(emailAddress)));
		}
		
		sb.append(String.format("  <DeviceId>%s</DeviceId>\n" +
									"</Registration>\n",
								    ""));

        // The body is logged with the password hash masked by maskCredentials.
        Log.e(getClass().getSimpleName(), "register" + maskCredentials(sb.toString()));
		processRequest("register", sb.toString());
	}
	
	/**
	 * purchaseDate must be non-null. It is sent as Unix seconds, so 1700000000500 ms becomes
	 * 1700000000 after the integer division.
	 */
	public void activateSubscription(String userName, String password, String appName, Date purchaseDate) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format("<ActivateFeature>\n" +
								"  <Credentials>\n" +
								"    <UserName>%s</UserName>\n" +
								"    <PasswordHash>%s</PasswordHash>\n" +
								"    <AppName>%s</AppName>\n" +
								"  </Credentials>\n" +
                                "  <UserInfo></UserInfo>\n" +
								"  <PurchaseDate>%s</PurchaseDate>\n" +
								"</ActivateFeature>\n",
								escapeXml(userName), MD5Encoder.getMD5(password), appName, purchaseDate.getTime()/1000));
		
		Log.e(getClass().getSimpleName(), "activatefeature" + maskCredentials(sb.toString()));
		processRequest("activatefeature", sb.toString());	
	}
	
	/**
	 * Plain holder filled by fetchActiveSubscription from the reply's FeatureName and
	 * ExpirationDate.
	 */
	public static class SubscriptionInfo {
		String name;
		Date expiration;

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Date getExpiration() {
			return expiration;
		}
		public void setExpiration(Date expiration) {
			this.expiration = expiration;
		}
	}
	
	/**
	 * Returns null unless the server answered CODE_SUCCESS. On failure the reason is available
	 * through getResponseCode and getResponseCodeMessage.
	 */
	public SubscriptionInfo fetchActiveSubscription(String userName, String password, String appName) {
		
		SubscriptionInfo subscription = null;
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format("<GetActiveFeatures>\n" +
								"  <Credentials>\n" +
								"    <UserName>%s</UserName>\n" +
								"    <PasswordHash>%s</PasswordHash>\n" +
								"    <AppName>%s</AppName>\n" +
								"  </Credentials>\n" +
								"  <DeviceId>0</DeviceId>\n" +
								"</GetActiveFeatures>\n",
								escapeXml(userName), MD5Encoder.getMD5(password), appName));
        Log.e(getClass().getSimpleName(), "getactivefeatures" + maskCredentials(sb.toString()));
		processRequest("getactivefeatures", sb.toString());
		
		if(responseCode == CODE_SUCCESS) {
			
			subscription = new SubscriptionInfo();
			
			subscription.setName(getElementContent(response, "FeatureName"));
			
			Calendar cal = Calendar.getInstance();
			try {
				// ExpirationDate is in seconds and is scaled to milliseconds, so "1700000000"
				// becomes 1700000000000. A missing element passes null to Long.parseLong, which
				// throws NumberFormatException and lands in the same catch.
				cal.setTimeInMillis(Long.parseLong(getElementContent(response, "ExpirationDate")) * 1000L);
			} catch(NumberFormatException x) {
				// missing or unparsable expiration date means no active subscription
				Log.i(getClass().getSimpleName(), "expired subscription");
				// Epoch zero makes the expiration fall before any current date.
				cal.setTimeInMillis(0);
			}
			subscription.setExpiration(cal.getTime());
		}
		
		return subscription;
	}
	
	/**
	 * A non-empty userName takes precedence over the email address. If both are null or empty, the
	 * request carries only AppName.
	 */
	public void resetPassword(String userName, String emailAddress, String appName) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<RestorePassword>\n");
		
		if(userName != null  && !userName.equals("")) {
			sb.append(String.format("  <UserName>%s</UserName>\n",escapeXml(userName)));
		} else if(emailAddress != null && !emailAddress.equals("")) {
			sb.append(String.format("  <EmailAddress>%s</EmailAddress>\n",escapeXml(emailAddress)));
		}
		sb.append(String.format("  <AppName>%s</AppName>\n",appName));
		sb.append("</RestorePassword>\n");
		
		processRequest("restorepassword", sb.toString());
	}
	
	public void logAppActivity(String userName, String appName, String appVersion) {
		StringBuilder sb = new StringBuilder();
				 
		// The current time is sent in Unix seconds, matching the other timestamps in these
		// requests.
		Date date = Calendar.getInstance().getTime();
		
		sb.append(String.format("<AppActivity>\n" +
									"  <Date>%d</Date>\n" +
									"  <UniqueId>%s</UniqueId>\n" +
									"  <UserName>%s</UserName>\n" +
									"  <DeviceType>%s</DeviceType>\n" +
									"  <OsName>%s</OsName>\n" +
									"  <AppName>%s</AppName>\n" +
									"  <AppVersion>%s</AppVersion>\n" +
									"</AppActivity>\n",
									date.getTime() / 1000L,
									getDeviceId(),
									escapeXml(userName),
									getDeviceType(),
									getOsName(),
									appName,
									appVersion));
        Log.e(getClass().getSimpleName(), "appactivity" + sb.toString());
		processRequest("appactivity", sb.toString());
	}
	
	void processRequest(String command, String request) {

        // configureSSL must run before httpPost because httpPost uses the okHttpClient it builds.
        // A false return does not stop the request, since the thrown IOException is caught at
        // once.
        if(!configureSSL()) {
            try {
                throw new IOException();
            } catch (IOException e) {
                //do nothing
            }
        }


        String codeString;

		// Defaults are set before the post, so a failed post leaves code -1 with the network error
		// message and null response texts.
		responseCode = CODE_SERVER_COMMUNICATION_ERROR;
		responseCodeMessage = codeMessages.get(responseCode);
		response = null;
		responseMessage = null;
		
		try {
			response = httpPost(serverUrl + "/" + command, request);
			codeString = getElementContent(response, "Code");
			if (codeString != null) {
				try {
					// A reply containing "<Code>7</Code>" yields 7 and "Error validating
					// purchase". Non-numeric text keeps the -1 default.
					responseCode = Integer.parseInt(getElementContent(response, "Code"));
				} catch (NumberFormatException e) {
					Log.i(getClass().getSimpleName(), "invalid response code: " + codeString);
				}
			}

			// fall back to the server's cause text for codes without a local message
			responseCodeMessage = codeMessages.get(responseCode);
			// For "<Code>13</Code><Cause>Disabled</Cause>" no local message exists, so
			// responseCodeMessage becomes "Disabled". Without a Cause element it stays null.
			responseMessage = getElementContent(response, "Cause");
			if (responseCodeMessage == null)
				responseCodeMessage = responseMessage;
		} catch(IOException x) {
            // Reached for connection failures, certificate-pin mismatches (OkHttp reports them as
            // IOException) and non-2xx replies from httpPost. In each case the defaults set above
            // remain.
            Log.e(getClass().getSimpleName(), "subscription server request error", x);
			Log.e(getClass().getSimpleName(), "exception: " + Log.getStackTraceString(x));
			Log.e(getClass().getSimpleName(), "command= " + command);
			Log.e(getClass().getSimpleName(), "request= " + maskCredentials(request));				
		}
	}

    /**
     * Pins SHA-256 public-key hashes for five hosts, so a TLS connection to any of them fails
     * unless its chain matches the pin. Returns false only when building the pinner or client
     * throws.
     */
    public boolean configureSSL() {
		try {
            certPinner = new CertificatePinner.Builder()
                .add("www.subscriptions.example", "sha256/5YfCe+NezT6M+vhw8opacIOVFQSEqaEwFAQdqBS+F4U=")
                .add("int.subscriptions.example", "sha256/+sGmMyFAG/6Yt6+3k5iIkmm4Mzoyyyekjlr8EBmd4NM=")
                .add("maint.subscriptions.example", "sha256//WCYcXFjLN0t0RisuhVgftgTQGpJ39oIYYI49F5O8EY=")
                .add("qa.subscriptions.example", "sha256/s2Ytmllp3xhjdxwk/QUC0LmKY8XXfVpLTfWjP5EugCA=")
                .add("pre.subscriptions.example", "sha256/ZN3KhS5riWbl5U7+Z5qsweDRbOir4ODjv1PoeZ756LY=")
                .build();
            okHttpClient = new OkHttpClient.Builder()
                    .certificatePinner(certPinner)
                    .build();
		} catch(Exception e) {
            return false;
        }
		return true;
    }

	String httpPost(String urlString, String postBody) throws IOException {

        // The body is sent with the text/xml media type. The headers below add XML content-type
        // and accept values.
        RequestBody body = RequestBody.create(XML, postBody);
        Request request = new Request.Builder()
                .url(urlString)
                .post(body)
                .addHeader("content-type", "application/xml")
                .addHeader("accept", "application/xml")
                .build();

        // Try-with-resources closes the response after the body is read. A non-2xx status becomes
        // an IOException so callers treat it like a network failure.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if(response.isSuccessful())
                return response.body().string();
            throw new IOException("Failed to download file: ");
        }
	}

	// simple text search for the first occurrence of the element; no XML parsing
    String getElementContent(String xml, String elementName) {
		
		// Only exact tags without attributes match. The end tag is also searched from the start of
		// the text, so "<R><Code>0</Code></R>" with "Code" returns "0", and a missing tag or an
		// end tag before the start gives null.
		String startTag = "<" + elementName + ">";
		String endTag = "</" + elementName + ">";

		int start = xml.indexOf(startTag);
		if(start >= 0){
			int end = xml.indexOf(endTag);
			if (end > start) {
				return xml.substring(start + startTag.length(), end);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	// hides the password hash before a request body is written to the log
	String maskCredentials(String request) {
		// Each hash value is replaced, so "<PasswordHash>abc</PasswordHash>" is logged as
		// "<PasswordHash>***</PasswordHash>". Other elements are unchanged.
		return request.replaceAll("<PasswordHash>[^<]*</PasswordHash>", "<PasswordHash>***</PasswordHash>");
	}

	// escapes user-supplied text placed inside XML elements
	String escapeXml(String text) {
		// A null result formatted with %s becomes the text "null", so a null userName is sent as
		// "<UserName>null</UserName>".
		if (text == null)
			return null;
		// The ampersand is replaced first so entities added by later steps are not escaped again,
		// turning "a<b&c" into "a&lt;b&amp;c".
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	String getDeviceId() {
		// The identifier comes from DeviceUtil and the context held by this instance, which
		// setContext can replace.
		return DeviceUtil.getDeviceId(context);
	}
	
	String getDeviceType() {
		// Produces text such as "Maker, Model" from the build constants.
		return Build.MANUFACTURER + ", " + Build.MODEL;
	}
	
	String getOsName() {
		// Prefixes the OS release string, for example "android " followed by the version reported
		// by the device.
		return "android " + Build.VERSION.RELEASE;
	}
	
}
