/*
 * Keeps one account as two strings in a private SharedPreferences file. A store is built through
 * of, getAccount reads both keys back, and save writes them.
 */
package app.location.reflow;

import android.content.Context;
import android.content.SharedPreferences;

/** The account the SDK keeps for the app's user: user id and app id. */
public class AccountStore {
    private final SharedPreferences prefs;

    private AccountStore(Context context) {
        prefs = context.getSharedPreferences("LocationSDK_Account", Context.MODE_PRIVATE);
    }

    public static AccountStore of(Context context) {
        // Each call makes a new wrapper, but all of them read and write the same preferences file.
        return new AccountStore(context);
    }

    public Account getAccount() {
        // Both fields come back as empty strings, never null, until save has stored them.
        return new Account(prefs.getString("user_id", ""), prefs.getString("app_id", ""));
    }

    public void save(Account account) {
        // apply does not wait for the disk write, but getAccount sees the new values at once.
        prefs.edit().putString("user_id", account.getUserId()).putString("app_id", account.getAppId()).apply();
    }

    public static class Account {
        private final String userId;
        private final String appId;

        public Account(String userId, String appId) {
            this.userId = userId;
            this.appId = appId;
        }

        public String getUserId() {
            return userId;
        }

        public String getAppId() {
            return appId;
        }
    }
}
