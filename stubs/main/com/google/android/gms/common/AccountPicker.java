/*
 * Stand-in for Google Play services' AccountPicker (play-services-basement, not served here),
 * called by google-api-client-android's GoogleAccountCredential.newChooseAccountIntent: the
 * picker is the device's own, AccountManager's account chooser. Its result carries the chosen
 * account's name as AccountManager.KEY_ACCOUNT_NAME ("authAccount").
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
	private AccountPicker() {
	}

	@SuppressWarnings("deprecation")
	public static Intent newChooseAccountIntent(Account selectedAccount,
			ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
			boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
			Bundle addAccountOptions) {
		return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts,
				allowableAccountTypes, alwaysPromptForAccount, descriptionOverrideText,
				addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
	}
}
