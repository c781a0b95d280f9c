/*
 * Sends one JSON-over-HTTP request built from a URL, a method name and a body string, and returns
 * the status code with the first line of the reply. Requests to URLs starting with "https" use
 * HttpsURLConnection and all others use HttpURLConnection, but both branches set the same headers
 * and timeouts. getResponse then parses that line with Gson into the caller's JsonResponse
 * subtype. The read timeout is read from PublicDefines on each call and set back to 30000 ms once
 * a reply is read. setUrl and setMethod must be called before getHttpResponse, because both fields
 * are used there without checks.
 */
package base.hubble.meapi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class JsonRequest {

	private static final String TAG = "JsonRequest";

	/**
	 * One Gson instance is shared by every request, both for encoding Map bodies and for parsing
	 * replies in getResponse.
	 */
	public static final Gson gson = new Gson();

	private String url;
	/**
	 * Passed straight to setRequestMethod, so it must be a method name HttpURLConnection accepts,
	 * such as the constants in PublicDefines; any other name throws a ProtocolException, which is
	 * an IOException.
	 */
	private String method;
	private String jsonData;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	/**
	 * Turns the map into a JSON object string with the shared Gson and replaces any body set
	 * earlier.
	 */
	public void setJsonData(Map json) {
		this.jsonData = gson.toJson(json);
	}

	private String hideApiKey(String input) {
		String returnVal = input;

		try {
			if (input.indexOf("api_key") > 0) {
				int start = input.indexOf("api_key");
				int end = start + "api_key".length() + 21;

				if (start >= 0) {
					returnVal = input.substring(start, end);
					returnVal = input.replace(returnVal, "");
				}
			} else {
				returnVal = input;
			}
		} catch (Exception e) {

		}
		if (returnVal != null) {
			returnVal = returnVal.replace("password", "");
			returnVal = returnVal.replace("authentication_token", "");
		}

		return returnVal;
	}

	/**
	 * Only the first line of the reply is kept, so a server that answers with a single-line JSON
	 * body gives the whole body back.
	 */
	public HttpResponse getHttpResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		URL url = new URL(this.url);

		int responseCode;
		String response;

		if (this.url.startsWith("https")) {
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setRequestMethod(method);
			conn.addRequestProperty("Content-Type", "application/json");
			// The connect timeout is fixed at 15 s, while the read timeout is whatever
			// PublicDefines holds now, which is 30000 ms unless a caller changed it after the last
			// request.
			conn.setConnectTimeout(15* 1000);
			conn.setReadTimeout(PublicDefines.getHttpTimeout());
		 
			
			// A body is sent only for methods other than GET and DELETE, and only when the string
			// is non-empty, encoded as UTF-8.
			if (!method.equalsIgnoreCase("GET")
					&& !method.equalsIgnoreCase("DELETE")
					&& jsonData != null && !jsonData.equals("")) {
				conn.setDoOutput(true);

				DataOutputStream out = new DataOutputStream(
						conn.getOutputStream());
				
				out.write(jsonData.getBytes("UTF-8"));

				out.flush();
				out.close();
			}
			try {
				responseCode = conn.getResponseCode();

				BufferedReader reader;
				// Codes 1 to 399 are read from the normal stream with a 20 KB buffer. Codes of 400
				// and up, and -1 for a reply that is not valid HTTP, are read from the error
				// stream.
				if ((responseCode > 0) && (responseCode < 400)) {
					reader = new BufferedReader(new InputStreamReader(
							new BufferedInputStream(conn.getInputStream(),
									20 * 1024)));
					response = reader.readLine();
				} else {
					reader = new BufferedReader(new InputStreamReader(
							new BufferedInputStream(conn.getErrorStream())));
					response = reader.readLine();
				}
			} catch (IOException e) {
				// When getResponseCode or a read throws, the status is taken from the "status"
				// field of the JSON error body instead, or from the connection when there is no
				// body.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						new BufferedInputStream(conn.getErrorStream())));
				response = reader.readLine();
				Gson gson = new Gson();
				JsonResponse jsonRes = gson.fromJson(response,
						JsonResponse.class);
				responseCode = jsonRes != null ? jsonRes.getStatus() : conn.getResponseCode();
			}
		} else {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			conn.addRequestProperty("Content-Type", "application/json");
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(PublicDefines.getHttpTimeout());

			if (!method.equalsIgnoreCase("GET")
					&& !method.equalsIgnoreCase("DELETE")
					&& jsonData != null && !jsonData.equals("")) {
				conn.setDoOutput(true);

				DataOutputStream out = new DataOutputStream(
						conn.getOutputStream());
				 
				out.write(jsonData.getBytes("UTF-8"));

				out.flush();
				out.close();
			}
			try {
				responseCode = conn.getResponseCode();

				BufferedReader reader;
				if ((responseCode > 0) && (responseCode < 400)) {
					reader = new BufferedReader(new InputStreamReader(
							new BufferedInputStream(conn.getInputStream(),
									20 * 1024)));
					response = reader.readLine();
				} else {
					reader = new BufferedReader(new InputStreamReader(
							new BufferedInputStream(conn.getErrorStream())));
					response = reader.readLine();
				}
			} catch (IOException e) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						new BufferedInputStream(conn.getErrorStream())));
				response = reader.readLine();
				Gson gson = new Gson();
				JsonResponse jsonRes = gson.fromJson(response,
						JsonResponse.class);
				// If the error body parses but has no status field, Gson leaves the int at 0, so
				// responseCode becomes 0 and getResponse then builds a bare JsonResponse.
				responseCode = jsonRes != null ? jsonRes.getStatus() : conn.getResponseCode();
			}
		}

		// Reset the server timeout
		PublicDefines.setHttpTimeout(30000);

		// The timeout reset above runs only when no exception escapes, so a thrown IOException
		// leaves a custom timeout in place for the next request. response is null when the stream
		// had no line at all.
		return new HttpResponse(responseCode, response);
	}

	/**
	 * Positive codes, 4xx and 5xx included, are parsed into the given type, so a failed call still
	 * returns a typed object whose status comes from the body. A body that is not valid JSON makes
	 * the result null.
	 */
	public JsonResponse getResponse(Type type)
			throws SocketTimeoutException, MalformedURLException, IOException {
		HttpResponse httpRes = getHttpResponse();
		JsonResponse res = null;
		// For example, a 404 reply with the body {"status":404} is parsed, while a code of -1
		// becomes a JsonResponse with status -1 and the raw line as its message.
		if (httpRes.getResponseCode() > 0) {
			try {
				res = gson.fromJson(httpRes.getResponse(), type);
			} catch (JsonSyntaxException e) {
			}
		} else {
			res = new JsonResponse();
			res.setStatus(httpRes.getResponseCode());
			res.setMessage(httpRes.getResponse());
		}

		return res;
	}

	/**
	 * Debug-only helpers that disable SSL certificate and hostname checks.
	 */
	@Deprecated
	static private class InsecureDebugSSL {
		public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};


		private static void trustAllHosts() {
			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return new java.security.cert.X509Certificate[] {};
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {

				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {

				}
			} };

			// Install the all-trusting trust manager
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustAllCerts, new SecureRandom());
				HttpsURLConnection
						.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
