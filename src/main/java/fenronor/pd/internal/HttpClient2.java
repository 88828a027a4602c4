/*
 * Provides static helpers that send blocking HTTP GET and POST requests through Apache HttpClient,
 * passing each URL through MobilityService.serverUrl before sending. Connection settings such as
 * hosts, URLs and tokens live in public static fields; the static initializer fills them, and the
 * setters or direct writes replace them. httpGet, httpGetWithQuery and httpPostCompressed all go
 * through executeRequest, which sets a timeout and user agent, reads a 200 body as text and
 * records the outcome in lastErrorCode. postForm, httpGetWithTimeout and queryService run their
 * own requests, swallow exceptions and leave lastErrorCode untouched. Each call builds a new
 * DefaultHttpClient, so no client object is reused between requests.
 */
package fenronor.pd.internal;

import fenronor.pd.service.MobilityService;

import fenronor.mobility.internal.*;
import fenronor.pd.service.ServiceLoggingSettings;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public final class HttpClient2 {
	/**
	 * Replaces the default assigned in the static initializer. The field is public, so callers can
	 * also write it directly.
	 */
	public static void setPrimaryHost(String value) {
		primaryHost = value;
	}

	public static void setPrimaryUrl(String value) {
		// The value is placed between a fixed prefix and suffix. secondaryUrl and tertiaryUrl use
		// the same prefix, and tertiaryUrl also uses this suffix.
		primaryUrl = decodeString(7, '\0', 0).intern() + value + decodeString(1, '\udd00', 7).intern();
	}

	public static void setApiToken(String value) {
		apiToken = value;
	}

	public static void setSecondaryUrl(String value) {
		// Same prefix as primaryUrl, but a longer suffix of 22 characters in place of the
		// 1-character one.
		secondaryUrl = decodeString(7, '\0', 0).intern() + value + decodeString(22, '\u12c4', 8).intern();
	}

	public static void setTertiaryUrl(String value) {
		tertiaryUrl = decodeString(7, '\0', 0).intern() + value + decodeString(1, '\udd00', 7).intern();
	}

	public static void setContentType(String value) {
		contentType = value;
	}

	public static void setKeyName(String value) {
		keyName = value;
	}

	public static void setChannelName(String value) {
		channelName = value;
	}

	public static void setSessionToken2(String value) {
		sessionToken2 = value;
	}

	public static void setClientId(String value) {
		clientId = value;
	}

	public static void setAccountName(String value) {
		accountName = value;
	}

	public static void setLanguage(String value) {
		language = value;
	}

	public static void setVersion(String value) {
		version = value;
	}

	public static void setRegion(String value) {
		region = value;
	}

	public static void noop() {}

	/** Performs an HTTP GET request and returns the body, or null on failure. Blocks until done. */
	public static String httpGet(String url, int timeout) {
		// Logs the URL as given, before serverUrl maps it.
		LogManager.getInstance().log(ServiceLoggingSettings.LogType.NETWORK, decodeString(31, '\0', 30).intern(), url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(MobilityService.serverUrl(url));
		return executeRequest(httpClient, get, timeout);
	}

	public static String httpGetWithQuery(final String url, final String query) {
		// Plain concatenation with no separator or encoding, so query must carry its own leading
		// characters.
		String fullUrl = url + query;
		LogManager.getInstance().log(ServiceLoggingSettings.LogType.NETWORK, decodeString(31, '\0', 30).intern(), fullUrl);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(MobilityService.serverUrl(fullUrl));
		return executeRequest(httpClient, get, 30000);
	}

	/**
	 * Posts <code>content</code> to <code>url</code> + <code>tmUrl</code>. The body is passed through
	 * AndroidHttpClient's compression, so large bodies are sent compressed.
	 */
	public static String httpPostCompressed(Context ctx, String url, String content, String tmUrl, Header[] headers) {
		// tmUrl is appended as is, before serverUrl maps the combined URL.
		url = url + tmUrl;
		HttpEntity reqEntity = null;
		try {
			// The content is turned into bytes with a named charset. Any failure in encoding or
			// building the entity ends the call below.
			reqEntity = AndroidHttpClient.getCompressedEntity(content.getBytes(decodeString(5, '\0', 61).intern()), ctx.getContentResolver());
		}
		catch (Exception e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.NETWORK, decodeString(30, '\u9b1a', 66).intern());
			// Returns before executeRequest, so lastErrorCode still holds the previous call's
			// value.
			return null;
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(MobilityService.serverUrl(url));
		post.setEntity(reqEntity);
		// With null headers the request keeps its defaults. Otherwise setHeaders replaces every
		// header already on the request.
		if (headers != null) {
			guardState = (guardCounter + 65) % 128;
			post.setHeaders(headers);
		}
		return executeRequest(httpClient, post, 30000);
	}

	/** An HTTP POST request with a form */
	public static void postForm(String url, HashMap postData) {
		HttpClient httpClient = new DefaultHttpClient();
		// Sets the timeout here because this method bypasses executeRequest. That means no user
		// agent is set, and the parameter name differs in length from the one executeRequest sets.
		httpClient.getParams().setParameter(decodeString(19, '\u725b', 96).intern(), 30000);
		HttpPost post = new HttpPost(MobilityService.serverUrl(url));
		guardCounter = (guardState + 99) % 128;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(postData.size());
			for (Map.Entry e : (Set<Map.Entry>) postData.entrySet()) {
				// Keys and values are cast to String. Any other type throws ClassCastException,
				// which the empty catch absorbs, so nothing is sent.
				nameValuePairs.add(new BasicNameValuePair((String) e.getKey(), (String) e.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, decodeString(5, '\0', 61).intern()));
			// The response is neither read nor consumed, and the caller gets no sign of success or
			// failure.
			httpClient.execute(post);
		}
		catch (Exception e) {
		}
	}

	/** Performs an HTTP GET request and returns the body, or null on failure. Blocks until done. */
	public static String httpGetWithTimeout(String url, String query, int timeout) {
		String fullUrl = url + query;
		HttpClient httpclient = new DefaultHttpClient();
		String result = null;
		try {
			HttpGet get = new HttpGet(MobilityService.serverUrl(fullUrl));
			// Uses the same parameter name as postForm and queryService, with the caller's timeout
			// value.
			httpclient.getParams().setParameter(decodeString(19, '\u725b', 96).intern(), timeout);
			HttpResponse response = httpclient.execute(get);
			HttpEntity entity = response.getEntity();
			// Any status other than 200 yields null, even if a body is present.
			if (response.getStatusLine().getStatusCode() == 200) {
				if (entity != null) {
					InputStream ips = entity.getContent();
					StringBuffer out = new StringBuffer();
					byte[] b = new byte[256];
					for (int n; ((n = ips.read(b)) != -1);) {
						String s = new String(b, 0, n, decodeString(4, '\uf6af', 115).intern());
						out.append(s);
						b = new byte[256];
					}
					result = out.toString();
				}
			}
		}
		catch (Exception e) {
		}
		// Null means a non-200 status, a missing entity or any exception. These cases cannot be
		// told apart, and lastErrorCode is not set.
		return result;
	}

	private static String executeRequest(DefaultHttpClient httpClient, HttpRequestBase poster, int timeout) {
		HttpParams p = httpClient.getParams();
		// Timeout and user agent are applied to the client's params, so they affect only this
		// freshly built client.
		p.setParameter(decodeString(23, '\0', 161).intern(), timeout);
		HttpProtocolParams.setUserAgent(p, decodeString(40, '\0', 184).intern());
		// Reset first so a code from an earlier call cannot survive a successful one.
		lastErrorCode = 0;
		HttpResponse response = null;
		try {
			response = httpClient.execute(poster);
		}
		catch (ClientProtocolException e) {
			lastErrorCode = 1;
			return null;
		}
		catch (IOException e) {
			lastErrorCode = 2;
			return null;
		}
		catch (NullPointerException e) {
			// Covers a NullPointerException thrown from inside execute, which gets its own code,
			// 8.
			lastErrorCode = 8;
			return null;
		}
		guardCounter = (guardState + 37) % 128;
		String result = null;
		HttpEntity entity = response.getEntity();
		// The body is only read for a 200 response
		if ((response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == 200)) {
			guardState = (guardCounter + 45) % 128;
			if (entity != null) {
				try {
					// If reading fails, code 5 is kept, unless consumeContent then fails and
					// overwrites it with 7.
					result = EntityUtils.toString(entity, decodeString(5, '\0', 61).intern());
				}
				catch (IOException e) {
					lastErrorCode = 5;
				}
				finally {
					try {
						// Runs whether or not toString succeeded, so the response stream is
						// released in both cases. If only this step fails, the body read above is
						// still returned with lastErrorCode 7.
						entity.consumeContent();
					}
					catch (IOException e) {
						lastErrorCode = 7;
					}
				}
			}
		}
		// Only fills in a code when nothing was recorded. A 404 skips the body, so result is null
		// and the code becomes 404. A 200 with no entity sets the code to 200. A missing status
		// line gives 6.
		if ((result == null) && (lastErrorCode == 0)) {
			guardState = (guardCounter + 5) % 128;
			lastErrorCode = response.getStatusLine() == null ? 6 : response.getStatusLine().getStatusCode();
		}
		return result;
	}

	/**
	 * Sends a GET request built from the given parts and returns the response body, or null on failure.
	 */
	public static String queryService(final String url, final String serviceId, final String key, final String msgId, final String gpSessionTokenInMessages) {
		// The URL for making the GET request
		final String queryUrl = decodeString(96, '\0', 224).intern() + url + decodeString(6, '\u73bf', 320).intern()
				+ serviceId + decodeString(6, '\0', 326).intern() + key + decodeString(6, '\0', 332).intern() + msgId
				+ decodeString(3, '\u5247', 338).intern() + gpSessionTokenInMessages + decodeString(20, '\0', 341).intern();

		final HttpClient httpclient = new DefaultHttpClient();

		// Prepare a request object
		final HttpGet httpget = new HttpGet(MobilityService.serverUrl(queryUrl));

		// Execute the request
		HttpResponse response;
		try {
			// Fixed timeout value of 8000, set under the same parameter name as postForm.
			httpclient.getParams().setParameter(decodeString(19, '\u725b', 96).intern(), 8000);
			response = httpclient.execute(httpget);

			// Get hold of the response entity
			final HttpEntity entity = response.getEntity();
			// If code is 200 and there is a response body
			if ((response.getStatusLine().getStatusCode() == 200) && (entity != null)) {
				guardState = (guardCounter + 101) % 128;
				// Read the content stream
				final InputStream instream = entity.getContent();
				// the response in one string
				int nextChar;
				final StringBuffer sf = new StringBuffer();
				// Read the next character until end of reader
				while ((nextChar = instream.read()) != -1) {
					// Each byte value from 0 to 255 becomes one char directly, with no charset
					// applied.
					sf.append((char) nextChar);
				}
				return sf.toString();
			}
			else {
				return null;
			}
		}
		catch (final Exception e) {
			return null;
		}
		catch (final Throwable e) {
			return null;
		}
	}

	/** Result of the last executeRequest call: 0, an internal error code, or the HTTP status code. */
	public static int lastErrorCode;

	/**
	 * Multiplied by the character index and mixed into every character decodeString produces.
	 */
	private static long decodeKey = -1810820737340624372L;

	/**
	 * decodeString reads this array. It stays null until initDecodeTables runs as the first step
	 * of the static initializer.
	 */
	private static char[] decodeTable = null;

	private static int guardState = 0;

	private static int guardCounter = 1;

	public static String primaryHost = null;

	public static String primaryUrl = null;

	public static String apiToken = null;

	public static String secondaryUrl = null;

	public static String tertiaryUrl = null;

	public static String contentType = null;

	/**
	 * Has no setter, so only the static initializer or a direct write sets it.
	 */
	public static String sessionToken = null;

	public static String keyName = null;

	public static String channelName = null;

	public static String sessionToken2 = null;

	public static String clientId = null;

	public static String accountName = null;

	public static String language = null;

	public static String version = null;

	public static String region = null;

	/**
	 * Like sessionToken, it is set only by the static initializer or a direct write.
	 */
	public static String fallbackHost = null;

	static {
		// Must come before any decodeString call, because decodeString indexes decodeTable.
		initDecodeTables();
		guardState = 0;
		guardCounter = 1;
		// Runs after the field initializers above have set these fields to null, so these are the
		// effective defaults until a setter replaces them.
		primaryHost = decodeString(31, '\u5701', 361).intern();
		primaryUrl = decodeString(21, '\000', 392).intern();
		apiToken = decodeString(31, '\000', 413).intern();
		secondaryUrl = decodeString(43, '\000', 444).intern();
		tertiaryUrl = decodeString(21, '\uca26', 487).intern();
		contentType = decodeString(33, '\u4eea', 508).intern();
		sessionToken = decodeString(19, '\u4599', 541).intern();
		keyName = decodeString(31, '\000', 560).intern();
		channelName = decodeString(33, '\000', 591).intern();
		sessionToken2 = decodeString(33, '\000', 624).intern();
		clientId = decodeString(33, '\000', 657).intern();
		accountName = decodeString(33, '\000', 690).intern();
		language = decodeString(33, '\uaa5c', 723).intern();
		version = decodeString(40, '\u51e4', 756).intern();
		region = decodeString(40, '\000', 796).intern();
		fallbackHost = decodeString(33, '\000', 836).intern();
	}

	/**
	 * Builds N characters from decodeTable entries offset to offset+N-1. At i = 0 the decodeKey
	 * term is zero, so the first character is key XOR decodeTable[offset]. For later indices the
	 * long product is XORed in, and the cast keeps only its low 16 bits. Callers intern the
	 * result.
	 */
	private static String decodeString(int N, char key, int offset) {
		char[] result = new char[N];

		for (int i = 0; i < N; i++) {
			guardState = (guardCounter + 61) % 128;
			result[i] = ((char) (key ^ decodeTable[i + offset] ^ i * decodeKey));
		}

		return new String(result);
	}

	private static void initDecodeTables() {
		// Assigns the array that decodeString reads. It runs once, from the static initializer.
		decodeTable = new char[] {};
	}
}
