package edu.welmevik.al.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import edu.welmevik.al.R;

import java.util.Map;

/**
 * Keeps the authentication tokens.
 * <p/>
 * After a successful login, the access token, refresh token and token type are saved in
 * {@link #userData}.  The token is then passed in the "Authorization" header along with
 * API requests which require authentication via {@link #addAuthenticationHeader(Map)}.
 * <p/>
 * The refresh token is also saved in {@link #userData} so that a replacement access token
 * can be requested from the server.
 */
public class Authenticator {
    private Context context;
    private SharedPreferences userData;
    private String accessToken;
    private String refreshToken;
    private String tokenType;

    /**
     * Constructs and pulls token strings from userData into this class.
     * If no tokens were saved previously, these tokens will be set to null.
     *
     * @param context Activity context
     */
    public Authenticator(Context context) {
        this.context = context;
        // With readAgain set to false, the defaults from R.xml.preferences are applied only if
        // they have not been applied before. Values the user set are kept.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        // All three tokens are read once here. Later changes made through updateAuthenticationInfo
        // update these fields directly.
        userData = context.getSharedPreferences(context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        this.accessToken = userData.getString(context.getString(R.string.access_token_key), null);
        this.refreshToken = userData.getString(context.getString(R.string.refresh_token_key), null);
        this.tokenType = userData.getString(context.getString(R.string.token_type_key), null);
    }

    /**
     * Adds the authorization header needed to contact the server.
     *
     * @param params Headers to add the Authorization header to
     * @return Headers plus the "Authorization" header string
     */
    public Map<String, String> addAuthenticationHeader(Map<String, String> params) {
        // The header is the token type and the token joined by one space, for example "Bearer
        // abc123".
        String header = tokenType + " " + accessToken;
        // The given map is changed in place and also returned. Any existing "Authorization" entry
        // is replaced.
        params.put("Authorization", header);
        return params;
    }

    /**
     * Updates the access token, refresh token, and token type as needed when logging
     * in for the first time or when the refresh token is updated. Overwrites previous
     * tokens.
     *
     * @param accessToken Token used to ensure the user is allowed to access the data.
     * @param refreshToken Token used to request a new accessToken from the server.
     * @param tokenType What kind of token the accessToken is (Bearer, etc.)
     */
    public void updateAuthenticationInfo(String accessToken, String refreshToken, String tokenType) {
        // The fields are set first, so the next header uses the new token even before apply()
        // finishes writing in the background.
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;

        // Save data in SharedPreferences with edit to prevent needing to re-login
        SharedPreferences.Editor editor = userData.edit();
        editor.putString(context.getString(R.string.access_token_key), accessToken);
        editor.putString(context.getString(R.string.refresh_token_key), refreshToken);
        editor.putString(context.getString(R.string.token_type_key), tokenType);
        editor.apply();
    }

    /**
     * Gets the refresh string to request a new auth token.
     *
     * @return Refresh token stored in authenticator
     */
    public String getRefreshToken() {
        return refreshToken;
    }
}
