package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the authentication token and the time of the last verification prompt in the app's own
 * preferences file, apart from the settings.
 */
public final class AuthPrefs {

    private static final String PREFS = "auth";
    private static final String TOKEN = "token";
    private static final String LAST_PROMPT_TIME = "last_prompt_time";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String token) {
        getPrefs(context).edit().putString(TOKEN, token).apply();
    }

    /**
     * Null until a token was saved, and again after clearToken.
     */
    public static String getToken(Context context) {
        return getPrefs(context).getString(TOKEN, null);
    }

    public static void clearToken(Context context) {
        getPrefs(context).edit().remove(TOKEN).apply();
    }

    public static long getLastPromptTime(Context context) {
        return getPrefs(context).getLong(LAST_PROMPT_TIME, 0L);
    }

    public static void setLastPromptTime(Context context, long time) {
        getPrefs(context).edit().putLong(LAST_PROMPT_TIME, time).apply();
    }
}
