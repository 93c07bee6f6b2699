/*
 * Reports tracking events to a remote HTTP endpoint on a shared background thread pool. Each call
 * gathers the device identifiers, the time zone, a per-install hash kept in shared preferences
 * and, for install or visit events, an attribution ID. It merges these with the caller's
 * parameters into one GET query, fetches the URL and logs the response. The Future that callers
 * receive yields the request URL on success, or null if the type or name is missing or the request
 * fails. The app ID is a static field, so the last constructor call sets it for every instance.
 */
package com.nordanix.plugins.astats.nanigans;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NanigansTrackEvent {
	
	/**
	 * Supplies the current activity; the application context is taken from it on each tracking
	 * call, so an activity must be current at that moment.
	 */
	private AStatsPlatformEnvironment mPlatformEnvironment = null;

	private static final double CLIENT_VERSION = 1.0;
	/**
	 * Static, so each new instance overwrites the value that all earlier instances send.
	 */
	private static String FB_APP_ID = "";

	/**
	 * A cached pool creates threads as requests arrive and reuses idle ones.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool();

	public NanigansTrackEvent(AStatsPlatformEnvironment platformEnvironment,
			String fb_appId) {
		this.mPlatformEnvironment = platformEnvironment;
		NanigansTrackEvent.FB_APP_ID = fb_appId;
	}

	private Context getApplicationContext() {
		return mPlatformEnvironment.getCurrentActivity().getApplicationContext();
	}

	/**
	 * Builds and executes a request to track a Nanigans event.
	 * 
	 * @param uid The user ID as reported by the game
	 * @param type "install", "visit", or custom type string
	 * @param name Name of the event 
	 * @param value Event value (reported as the parameter named "value")
	 * @return The future that can be used to obtain the API request string
	 */
	public Future<String> trackNanigansEvent(final String uid, final String type, final String name, final String value) {
		// A null value passes no parameter, so "value" is left out of the query.
		return trackNanigansEvent(uid, type, name, value == null ? null : new NanigansEventParameter("value", value));
	}

	/**
	 * Builds and executes a request to track a Nanigans event.
	 * 
	 * @param uid The user ID as reported by the game
	 * @param type "install", "visit", or custom type string
	 * @param name Name of the event
	 * @param otherParameters Other optional parameters to be reported for the event
	 * @return The future that can be used to obtain the API request string
	 */
	public Future<String> trackNanigansEvent(final String uid, final String type, final String name, final NanigansEventParameter... otherParameters) {
		// Resolved on the caller's thread before the work is submitted.
		final Context context = getApplicationContext();

		// build and execute request asynchronously
		Callable<String> requestCallable = new Callable<String>() {

			@Override
			public String call() throws Exception {
				String ret = null;

				String androidId = null;
				try {
					androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				String deviceId = null;
				try {
					// The device ID is read only when the permission is granted; otherwise nan_did
					// is left out of the query.
					int permissionCheck = context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
					if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
						TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
						deviceId = telephonyManager.getDeviceId();
					} 
				}
				catch (Exception ex) { }

				String nanigansTimeZone = null;
				try {
					boolean showDst = false;
					// Short name with daylight time ignored, so the same zone gives the same text
					// in summer and winter.
					int nameStyle = TimeZone.SHORT;
					nanigansTimeZone = TimeZone.getDefault().getDisplayName(showDst, nameStyle);
				}
				catch (Exception ex) { }

				// create or retrieve Nanigans hash for this app/environment
				SharedPreferences nanigansPrefs = context.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);
				String nanHash = nanigansPrefs.getString("nan_hash", null);
				// Generated once as 32 hex characters and committed synchronously, so later calls
				// reuse the same hash.
				if (nanHash == null) {
					nanHash = UUID.randomUUID().toString().replaceAll("-", "");
					SharedPreferences.Editor nhEditor = nanigansPrefs.edit();
					nhEditor.putString("nan_hash", nanHash);
					nhEditor.commit();
				}

				// check parameters
				if (type == null || type.trim().length() == 0) {
					System.out.println("TRACK EVENT ERROR: type required");
					return ret;
				}
				else if (name == null || name.trim().length() == 0) {
					System.out.println("TRACK EVENT ERROR: name required");
					return ret;
				}

				ByteArrayOutputStream baos = null;
				InputStream is = null;
				try {
					String attribution = null;
					// Matches the type without regard to case; a lookup failure is only logged,
					// and fb_attr_id is then omitted.
					if (type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit")) {
						try {
							Cursor c = getApplicationContext().getContentResolver()
									.query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
											new String[] { "aid" }, null, null, null);
							if (c == null || !c.moveToFirst()) {
								System.out.println("TRACK EVENT ERROR: attribution id could not be found?!");
							}
							else {
								attribution = c.getString(c.getColumnIndex("aid"));
								if (attribution == null || attribution.trim().length() == 0) {
									System.out.println("TRACK EVENT : attribution is null/empty?!");
								}
							}
							if (c != null) {
								c.close();
							}
						}
						catch (Exception ex) {
							System.out.println("Error getting FB attribution id!");
							ex.printStackTrace();
						}
					}

					List<NanigansEventParameter> finalParams = new ArrayList<NanigansEventParameter>(otherParameters == null ? 6 : otherParameters.length + 6);
					
					boolean uniqueFound = false;
					if (otherParameters != null) {
						for (NanigansEventParameter currParam : otherParameters) {
							// Null entries and entries with a null name or value array are dropped
							// rather than failing the request.
							if (currParam != null && currParam.name != null && currParam.value != null) {
								finalParams.add(currParam);
								if (!uniqueFound) {
									uniqueFound = currParam.name.equals("unique");
								}
							}
						}
					}
					// A caller-supplied "unique" parameter replaces the random one generated here.
					if (!uniqueFound) {
						finalParams.add(new NanigansEventParameter("unique", UUID.randomUUID().toString().replaceAll("-", "")));
					}
					if (androidId != null) {
						finalParams.add(new NanigansEventParameter("nan_aid", androidId));
					}
					if (deviceId != null) {
						finalParams.add(new NanigansEventParameter("nan_did", deviceId));
					}
					if (nanigansTimeZone != null) {
						finalParams.add(new NanigansEventParameter("nan_tz", nanigansTimeZone));
					}
					finalParams.add(new NanigansEventParameter("nan_os", Integer.toString(android.os.Build.VERSION.SDK_INT)));  // Android request
					finalParams.add(new NanigansEventParameter("nan_dt", "and"));
					finalParams.add(new NanigansEventParameter("type", type));
					finalParams.add(new NanigansEventParameter("fb_app_id", FB_APP_ID));
					if (attribution != null) {
						finalParams.add(new NanigansEventParameter("fb_attr_id", attribution));
					}
					if (uid != null) {
						finalParams.add(new NanigansEventParameter("user_id", uid));
					}
					// Parameters appear in the query in the order they are added to this list.
					finalParams.add(new NanigansEventParameter("name", name));
					finalParams.add(new NanigansEventParameter("nan_hash", nanHash));
					finalParams.add(new NanigansEventParameter("avers", Double.toString(CLIENT_VERSION)));

					StringBuilder reqBuilder = null;
					for (NanigansEventParameter param : finalParams) {
						if (param != null && param.name != null && param.value != null) {
							if (reqBuilder == null) {
								reqBuilder = new StringBuilder("https://api.nanigans.com/mobile.php?");
							}
							else {
								reqBuilder.append("&");
							}

							// A single value is sent as name=v, and several values are sent as
							// indexed keys; for example, ("k", "a", "b") becomes k[0]=a&k[1]=b.
							// Each value is URL-encoded as UTF-8.
							if (param.value.length == 1) {
								reqBuilder.append(param.name).append("=")
										.append(URLEncoder.encode(param.value[0], "UTF-8"));
							}
							else {
								for (int i = 0; i < param.value.length; i++) {
									if (i != 0) {
										reqBuilder.append("&");
									}
									reqBuilder.append(param.name).append("[").append(i).append("]=")
											.append(URLEncoder.encode(param.value[i], "UTF-8"));
								}
							}
						}
					}

					is = new URL(reqBuilder.toString()).openStream();
					baos = new ByteArrayOutputStream();
					// read the response so it can be logged
					byte[] buf = new byte[1024];
					int read;
					while ((read = is.read(buf)) != -1) {
						baos.write(buf, 0, read);
					}
					// The request URL is returned only after the whole response has been read; any
					// exception before this point leaves the result null.
					System.out.println("TRACK EVENT REQUEST " + reqBuilder.toString() + ",RESPONSE: " + baos.toString("UTF-8"));

					ret = reqBuilder.toString();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					// Both streams are closed whether or not the request succeeded, and errors
					// while closing are ignored.
					if (is != null) {
						try { is.close(); } catch (Exception ex) { }
					}
					if (baos != null) {
						try { baos.close(); } catch (Exception ex) { }
					}
				}

				return ret;
			}

		};

		// Callers can block on Future.get to wait for the request URL.
		return executorService.submit(requestCallable);
	}

	/**
	 * An inner, non-static class, so each instance is created through an existing
	 * NanigansTrackEvent; its varargs constructor stores the value array it is given.
	 */
	public class NanigansEventParameter {

		private final String name;
		private final String[] value;

		public NanigansEventParameter(final String name, final String... value) {
			this.name = name;
			this.value = value;
		}

	}

}
