/*
 * Sends HTTP requests through the application's shared OkHttp clients and turns the server's JSON
 * envelope into an LPResponse. The httpRequestWrapper overloads only fill in defaults before
 * reaching sendHttp, which builds either a GET query or a form POST. sendMultiPart builds a
 * multipart image upload on the upload client and makes fewer attempts. Each attempt checks
 * connectivity through InternetStatus and returns at once when offline, while failed attempts are
 * retried after a doubling pause. Server codes for maintenance and lost authorisation go to the
 * HttpStateListener; the auth case also sends an analytics event and cancels every call on the
 * general client. Execution and pauses block the calling thread, so these methods belong on a
 * background thread.
 */
package com.eltanex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.net.HttpCookie;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpUtil {

  public static final int ADD_FILE = 1;
  public static final int ADD_FOTO = 2;

  /**
   * Besides tagging logs, this value is passed as sendHttp's tag by the int-code overload without
   * a token and by those chained onto it, so they always parse JSON and never take the raw "get"
   * path.
   */
  public static final String TAG = "HTTP";

  private InternetStatus internetStatus;
  private final HttpStateListener httpListener;

  /**
   * With pauses of 1, 2, 4 up to 512 s, and a pause even after the tenth failure, a request that
   * always fails sleeps 1023 s in total before returning.
   */
  private static final int MAX_ATTEMPTS_COUNT = 10;

  /**
   * Делегат HTTP
   */
  public interface HttpStateListener {
    /**
     * Called when a request finds the device offline, but only once the app status is at least
     * APP_STATUS_USER_AUTH.
     */
    void connectionGone();
    /**
     * Called on AUTH_REQUIRED for a user-authenticated app; HttpUtil ignores the LPResponse it
     * returns and hands back the server's own answer instead.
     */
    LPResponse reAuth();

    /**
     * Called whenever the server's code is WORKS_ON_SERVER, whatever the app status.
     */
    void worksOnServerStub();

    void doLogout();
  }

  /**
   * The listener may be null; every callback below is guarded by a null check.
   */
  public HttpUtil(HttpStateListener listener) {
    httpListener = listener;
    internetStatus = new InternetStatus(LPApplication.getInstance());
  }

  public boolean isOnline() {
    return internetStatus.isOnline();
  }

  /**
   * The token argument becomes sendHttp's tag, so passing "get" returns the raw body without JSON
   * parsing.
   */
  public LPResponse httpRequestWrapper(String uri, ArrayList<NameValuePair> param,
                                          int defError, String defErrDesc, String token, boolean post) {
    return sendHttp(uri, param, defError, defErrDesc, token, post);
  }

  /**
   * Resolves the message resource id to text and tags the call with TAG. The boolean-only overload
   * chains here by adding err_internet_failed, and the next one by adding UNKNOWN_ERROR as the
   * default code.
   */
  public LPResponse httpRequestWrapper(String uri, ArrayList<NameValuePair> param,
                                          int defError, int defErrorDesc, boolean post) {
    return httpRequestWrapper(uri, param, defError, LPApplication.getInstance().getResources().getString(defErrorDesc), TAG, post);
  }

  public LPResponse httpRequestWrapper(String uri, ArrayList<NameValuePair> param,
                                          int defErrorDesc, boolean post) {
    return httpRequestWrapper(uri, param, LPResponse.UNKNOWN_ERROR, defErrorDesc, post);
  }

  public LPResponse httpRequestWrapper(String uri, ArrayList<NameValuePair> param,
                                          boolean post) {
    return httpRequestWrapper(uri, param, R.string.err_internet_failed, post);
  }

  /**
   * Like the string form, but resolves the message from a resource id; token again becomes the
   * tag.
   */
  public LPResponse httpRequestWrapper(String uri, ArrayList<NameValuePair> param,
                                          int defError, int defErrDesc, String token, boolean post) {
    return httpRequestWrapper(uri, param, defError, LPApplication.getInstance().getResources().getString(defErrDesc), token, post);
  }

  /**
   * With post, the params form a form-encoded body; otherwise they are appended to the query
   * string. Results: the parsed answer, 1000 for stub mode, 98 for re-authorisation, 100 when
   * offline, -1 after every attempt failed or an interrupted pause, and an empty LPResponse if
   * the call is already cancelled.
   */
  public LPResponse sendHttp(String uri, ArrayList<NameValuePair> param,
                                int defError, String defErrDesc, String tag, boolean post) {
    // buildUpon keeps any query already in uri, so GET params are appended after it, and a
    // repeated name is appended again rather than replaced.
    Uri.Builder builder = Uri.parse(uri).buildUpon();

    // With post but null or empty params, this empty form is still sent as the POST body.
    FormBody.Builder bodyBuilder = new FormBody.Builder();

    String postData = "";

    if (param != null) {
      for (int i = 0; i < param.size(); i++) {
        if (post) {
          bodyBuilder.add(param.get(i).getName(), param.get(i).getValue());
          // Used only for the log line below: the names alone, so values such as passwords stay
          // out of the log. Each name ends with ", ".
          postData = postData + param.get(i).getName() +", ";
        } else {
          builder.appendQueryParameter(param.get(i).getName(), param.get(i).getValue());
        }
      }
    }

    Log.w("TEST", "builderOk.toString():" + builder.build().toString());
    String uriOk = builder.build().toString();

    // Both language headers carry only the language code of LPApplication.currentLocale, for
    // example "en", not the full locale.
    Request.Builder reqBuilder = new Request.Builder().url(uriOk).
            addHeader("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER)).
            addHeader("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION ).
            addHeader("Content-Language", LPApplication.currentLocale.getLanguage()).
            addHeader("Accept-Language", LPApplication.currentLocale.getLanguage());

    if (post) {
      FormBody body = bodyBuilder.build();
      reqBuilder.post(body);

      Log.v("TEST", "postData.toString():" + postData);
    }

    Request request = reqBuilder.build();

    int attemptsValue = MAX_ATTEMPTS_COUNT;
    int pauseSeconds = 1;
    // Read once before the loop, so an auth failure report can compare the session at start with
    // the one held afterwards.
    HttpCookie mySession = LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME);

    while (attemptsValue > 0) {
      // A fresh Call is made for each attempt because an OkHttp Call can be executed only once;
      // the built Request is reused.
      Call call = LPApplication.getHttpClient().newCall(request);

      if (call.isCanceled()) {
        return new LPResponse();
      }

      // Connectivity is rechecked on every attempt, so losing it between retries ends the loop at
      // once with the offline result instead of using up attempts.
      if (internetStatus.isOnline()) {
        try {
          long start = System.currentTimeMillis();
          // Blocking call. An exception here, a non-2xx status or an unparsable body each count as
          // one failed attempt.
          Response resp = call.execute();
          if(resp.isSuccessful()) {
            String answerStr = resp.body().string();
            Log.w("TEST", (resp.isSuccessful() ? "HTTP status: " + resp.code() + ", in " + (System.currentTimeMillis() - start) + " ms, attempts " + attemptsValue + ",)" : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:"+answerStr);

            // The "get" tag skips JSON handling and returns the body with OK and no JSON object.
            if ("get".equals(tag)) {
              return new LPResponse(LPResponse.OK, "", answerStr, null);
            }

            // A success status whose body is not a JSON object throws here and is retried like a
            // network failure.
            JSONObject all_data = new JSONObject(answerStr);
            JSONObject json_data = all_data.optJSONObject("data");
            // A missing error_code falls back to defError, so an answer without that field counts
            // as an error. For example, {"data":{}} with the default UNKNOWN_ERROR gives that code
            // and the "error" text or defErrDesc. Only code 0 clears the description.
            int errorCode = all_data.optInt("error_code", defError);
            String errorDesc = (errorCode == 0) ? "" : all_data.optString("error", defErrDesc);

            // Without a data object, the whole envelope becomes the JSON result. With one, the
            // code and description are copied into it, so callers reading just data still see
            // them.
            if (json_data == null) {
              json_data = all_data;
            } else {
              json_data.put("error_code", errorCode);
              json_data.put("error", errorDesc);
            }


            // Maintenance answers drop the server body and return the stub message instead.
            if (errorCode == LPResponse.WORKS_ON_SERVER) {
              Log.w("TEST", "work on server");
              if (httpListener != null) {
                httpListener.worksOnServerStub();
              }
              return new LPResponse(LPResponse.WORKS_ON_SERVER, LPApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
            } else if (errorCode == LPResponse.AUTH_REQUIRED && LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
              // Reporting is best-effort: an exception while gathering values is printed and the
              // re-auth steps still run. Session, cookie and phone values are sent as SHA-256 hex
              // digests.
              try {
                final HashMap<String, String> eventParams = new HashMap<>();
                SharedPreferences sh = LPApplication.getInstance().getSharedPreferences(LPCookieManager.COOKIE_PREF, Context.MODE_PRIVATE);
                String cookie = sh.getString(LPCookieManager.COOKIE_PARAM, null);
                eventParams.put("app status", String.valueOf(LPApplication.getInstance().getApplicationStatus()));
                eventParams.put("request", String.valueOf(uriOk));
                // String.valueOf turns a null field into the text "null", which is then hashed, so
                // digestOf's own null case is not reached here.
                eventParams.put("prev session", digestOf(String.valueOf(LPCookieManager.getInstance().prevSession)));
                eventParams.put("curr session", digestOf(String.valueOf(LPCookieManager.getInstance().currSession)));
                eventParams.put("COOKIES", digestOf(String.valueOf(cookie)));
                eventParams.put("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER));
                eventParams.put("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION);
                if (LPApplication.getInstance().getAccountService().getUser() != null) {
                  eventParams.put("phone", digestOf(String.valueOf(LPApplication.getInstance().getAccountService().getUser().phone)));
                }
                if (LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME) != null) {
                  eventParams.put("ext_session_curr", digestOf(LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME).getValue()));
                }
                if (LPCookieManager.getInstance().getCookieFromStorage(LPCookieManager.SESSION_PARAM_NAME) != null) {
                  eventParams.put("ext_session_curr_persist", digestOf(LPCookieManager.getInstance().getCookieFromStorage(LPCookieManager.SESSION_PARAM_NAME).getValue()));
                }
                if (mySession != null) {
                  eventParams.put("ext_session_onstart", digestOf(mySession.getValue()));
                }
                eventParams.put("serverAnswer", String.valueOf(answerStr));
                FlurryAgent.logEvent("AUTH_REQUIRED", eventParams);
              } catch (Exception e) {
                e.printStackTrace();
              }
              Log.v("TEST", "LPResponse.AUTH_REQUIRED:" + LPApplication.getInstance().getApplicationStatus());
              // Cancels every queued and running call on the general client, including other
              // threads' requests. Those fail, see isCanceled after the catch, and return an empty
              // LPResponse.
              LPApplication.getHttpClient().dispatcher().cancelAll();
              if (httpListener != null) {
                httpListener.reAuth();
              }
              return new LPResponse(errorCode, errorDesc, answerStr, json_data);
            } else {
              return new LPResponse(errorCode, errorDesc, answerStr, json_data);
            }
          }
          else {
            Log.v("TEST", "response.isSuccessful():" + resp.isSuccessful() + " Network response:" + resp.networkResponse().toString());
            // Closing the unsuccessful response releases its connection before the next attempt.
            resp.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // A call cancelled while it was running, for example by cancelAll from another request,
        // stops the retries here instead of sleeping.
        if (call.isCanceled()) {
          return new LPResponse();
        }
        Log.w("TEST", "HTTP FAILED:" + attemptsValue + " REQUEST URI " + request.toString());
        attemptsValue--;
        // The pause doubles on each failure: 1000, 2000, 4000 ms and so on. An interrupt ends the
        // retries, and the thread keeps its interrupt status.
        try {
          Thread.sleep(pauseSeconds * 1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
        pauseSeconds = pauseSeconds * 2;
      } else {
        Log.w("TEST", "device is not online");
        if ((LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) && (httpListener != null)) {
          httpListener.connectionGone();
        }
        return new LPResponse(LPResponse.CONNECTION_GONE, LPApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
      }
    }

    return new LPResponse(LPResponse.UNKNOWN_ERROR,
            LPApplication.getInstance().getResources().getString(R.string.err_internet_failed), null);
  }

  /**
   * param alternates names and values, so its length must be even. File values are not sent as
   * fields, and if several are given only the last becomes the upload. The uri gets no query
   * parameters, and errors use the fixed defaults UNKNOWN_ERROR and "upload error".
   */
  public LPResponse sendMultiPart(String uri, Object[] param,
                           int defError) {

    Uri.Builder builder = Uri.parse(uri).buildUpon();
    ArrayList<NameValuePair> paramList = new ArrayList<>();
    File fileToSend = null;

    // param[i] is the name and param[i+1] its value; values that are not files are sent as their
    // toString().
    for (int i = 0; i < param.length; i=i+2 ) {
      if (param[i+1] instanceof File) {
        fileToSend = (File) param[i+1];
      } else {
        paramList.add(new BasicNameValuePair(param[i].toString(), param[i+1].toString()));
      }
    }

    Log.w("TEST", "builderOk.toString():" + builder.build().toString());

    // Sends a part named "file", always typed image/jpeg, and a form field for each other value.
    MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + fileToSend.getName() + "\""),
            RequestBody.create(MediaType.parse("image/jpeg"), fileToSend));
    for (NameValuePair pair : paramList) {
      bodyBuilder.addFormDataPart(pair.getName(), pair.getValue());
    }
    RequestBody requestBody = bodyBuilder.build();

    String uriOk = builder.build().toString();

    Request request = new Request.Builder().url(uriOk)
            .addHeader("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER))
            .addHeader("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION)
            .addHeader("Content-Language", LPApplication.currentLocale.getLanguage())
            .post(requestBody)
            .build();

    // Three attempts, with pauses of 1, 2 and 4 s, so an upload that always fails sleeps 7 s in
    // total.
    int attemptsValue = 3;
    int pauseSeconds = 1;
    Log.v("TEST", "fileToSend:" + fileToSend.getName() + " request:" + request );
    HttpCookie mySession = LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME);

    while (attemptsValue > 0) {

      // Uploads go through the separate upload client, but the auth branch below cancels calls on
      // the general client.
      Call call = LPApplication.getUploadHttpClient().newCall(request);
      if (call.isCanceled()) {
        return new LPResponse();
      }

      if (internetStatus.isOnline()) {
        try {
          long start = System.currentTimeMillis();
          Response resp = call.execute();
          if(resp.isSuccessful()) {
            String answerStr = resp.body().string();

            Log.w("TEST", (resp.isSuccessful() ? "fileToSend HTTP status: " + resp.code() + ", in " + (System.currentTimeMillis() - start) + " ms, attempts " + attemptsValue + ",)" : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:" + answerStr);

            JSONObject all_data = new JSONObject(answerStr);

            JSONObject json_data = all_data.optJSONObject("data");
            int errorCode = all_data.optInt("error_code", LPResponse.UNKNOWN_ERROR);
            String errorDesc = (errorCode == 0) ? "" : all_data.optString("error", "upload error");

            if (json_data == null) {
              json_data = all_data;
            } else {
              json_data.put("error_code", errorCode);
              json_data.put("error", errorDesc);
            }


            if (errorCode == LPResponse.WORKS_ON_SERVER) {
              Log.w("TEST", "work on server");
              if (httpListener != null) {
                httpListener.worksOnServerStub();
              }
              return new LPResponse(LPResponse.WORKS_ON_SERVER, LPApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
            } else if (errorCode == LPResponse.AUTH_REQUIRED && LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
              try {
                final HashMap<String, String> eventParams = new HashMap<>();
                SharedPreferences sh = LPApplication.getInstance().getSharedPreferences(LPCookieManager.COOKIE_PREF, Context.MODE_PRIVATE);
                String cookie = sh.getString(LPCookieManager.COOKIE_PARAM, null);
                eventParams.put("app status", String.valueOf(LPApplication.getInstance().getApplicationStatus()));
                eventParams.put("request", String.valueOf(uriOk));
                eventParams.put("prev session", digestOf(String.valueOf(LPCookieManager.getInstance().prevSession)));
                eventParams.put("curr session", digestOf(String.valueOf(LPCookieManager.getInstance().currSession)));
                eventParams.put("COOKIES", digestOf(String.valueOf(cookie)));
                eventParams.put("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER));
                eventParams.put("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION);
                eventParams.put("phone", digestOf(String.valueOf(LPApplication.getInstance().getAccountService().getUser().phone)));
                if (LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME) != null) {
                  eventParams.put("ext_session_curr", digestOf(LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME).getValue()));
                }
                if (LPCookieManager.getInstance().getCookieFromStorage(LPCookieManager.SESSION_PARAM_NAME) != null) {
                  eventParams.put("ext_session_curr_persist", digestOf(LPCookieManager.getInstance().getCookieFromStorage(LPCookieManager.SESSION_PARAM_NAME).getValue()));
                }
                // Marks the event as coming from an upload, so the two request paths can be told
                // apart in analytics.
                eventParams.put("during_upload", "true");
                if (mySession != null) {
                  eventParams.put("ext_session_onstart", digestOf(mySession.getValue()));
                }
                eventParams.put("serverAnswer", String.valueOf(answerStr));
                FlurryAgent.logEvent("AUTH_REQUIRED", eventParams);
              } catch (Exception e) {
                e.printStackTrace();
              }
              Log.v("TEST", "fileToSend LPResponse.AUTH_REQUIRED:" + LPApplication.getInstance().getApplicationStatus());
              LPApplication.getHttpClient().dispatcher().cancelAll();
              if (httpListener != null) {
                httpListener.reAuth();
              }
              return new LPResponse(errorCode, errorDesc, answerStr, json_data);
            }
            return new LPResponse(errorCode, errorDesc, answerStr, json_data);
          }
          // Closing the unsuccessful response releases its connection before the retry.
          resp.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        Log.w("TEST", "fileToSend HTTP FAILED:" + attemptsValue + " REQUEST URI " + request.toString());
        attemptsValue--;

        try {
          Thread.sleep(pauseSeconds * 1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
        pauseSeconds = pauseSeconds * 2;
      } else {
        Log.w("TEST", "device is not online");
        if ((LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) && (httpListener != null)) {
          httpListener.connectionGone();
        }
        return new LPResponse(LPResponse.CONNECTION_GONE, LPApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
      }
    }

    return new LPResponse(LPResponse.UNKNOWN_ERROR,
            LPApplication.getInstance().getResources().getString(R.string.err_internet_failed), null);
  }


  public HttpStateListener getHttpListener() {
    return httpListener;
  }

  /**
   * Returns the 64-character lowercase hex SHA-256 of the UTF-8 bytes, "null" for a null
   * reference, and an empty string if hashing fails. Each byte is formatted with %02x, so 0x0a
   * becomes "0a" and every byte keeps two digits.
   */
  private static String digestOf(String value) {
    if (value == null) {
      return "null";
    }
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (byte b : hash) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      return "";
    }
  }
}
