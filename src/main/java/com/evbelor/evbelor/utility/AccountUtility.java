/*
 * Builds a single string of every Google account name on the device, each followed by a semicolon;
 * if there are no accounts it returns an empty string.
 */
package com.evbelor.evbelor.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountUtility {
	public static String getGoogleAccountList(Context parentActivity){
		String accountList = "";
		AccountManager accountManager = AccountManager.get(parentActivity);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		for(Account account : accounts){
			String name = account.name;
			accountList += name + ";";
		}
		return accountList;
	}
}
