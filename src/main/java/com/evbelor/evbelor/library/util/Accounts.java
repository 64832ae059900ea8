/*
 * Caches hashed names of the device's Google accounts. refresh reads the accounts, hashes each
 * name, and stores the list, a JSON array string and the first entry. The getters return those
 * cached values and return null until refresh has run.
 */
package com.evbelor.evbelor.library.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.valrevel.swiss.log.SwissLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Accounts {

    private static final SwissLogger mLogger = new SwissLogger("Accounts");
    private static List<String> mHashedAccounts;
    private static String mHashedAccountsString;
    private static String mFirstAccountString;
    
    public static void refresh(Context context) {
        mHashedAccounts = getHashedAccounts(context);
        
        JSONArray jarr = new JSONArray();
        // The array is built from a second account read, so two accounts give a JSON array of two
        // hex strings.
        for (String acc : getHashedAccounts(context)) {
            jarr.put(acc);
        }
        mHashedAccountsString = jarr.toString();
        // With no accounts, the first-account value is "Unknown" rather than null.
        mFirstAccountString = mHashedAccounts.isEmpty()? "Unknown" : mHashedAccounts.get(0);
        
        mLogger.d("refresh accounts: %s", mHashedAccountsString);
    }
    
    public static List<String> getHashedAccounts() {
        return mHashedAccounts;
    }
    
    public static String getHashedAccountsString() {
        return mHashedAccountsString;
    }

    public static String getFirstAccountString() {
        return mFirstAccountString;
    }

    /**
     * Each account name is replaced by its SHA-256 hex digest from Hasher.apiHash, so raw names
     * never enter the list.
     */
    protected static List<String> getHashedAccounts(Context context) {
        List<String> accs = new ArrayList<String>();
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account account : accounts) {
            String username = Hasher.apiHash(account.name);
            accs.add(username);
        }
        return accs;
    }
}
