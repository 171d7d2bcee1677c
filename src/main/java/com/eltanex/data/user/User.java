/*
 * Applies a server reply to the user's nickname, phone and balance and reports the outcome as an
 * LPResponse. A nonzero errno returns an error response carrying the server's error text, or a
 * fixed fallback message when that text is empty, and leaves the fields untouched.
 */
package com.eltanex.data.user;

import com.eltanex.data.LPResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    private static final String TAG = User.class.getSimpleName();

    public String nickname;
    public String phone;
    public long balance;

    public synchronized LPResponse updateUserData(JSONObject userData) throws JSONException {
        synchronized (this) {
            int errno = userData.optInt("errno");
            if (errno != LPResponse.OK) {
                String strError = userData.optString("error");
                if (strError == null || strError.length() == 0) {
                    strError = "Не удалось загрузить данные пользователя. Повторите попытку позже.";
                }
                return new LPResponse(errno, strError, userData.toString());
            }
            synchronized (this) {
                JSONObject profile = userData.optJSONObject("profile");
                // Without a profile object the fields keep their old values, yet the call still
                // returns success.
                if (profile != null) {
                    nickname = profile.optString("nickname", "");
                    phone = profile.optString("phone", "");
                    balance = profile.optInt("balance", 0);
                }
            }
            return new LPResponse();
        }
    }
}
