/*
 * Keeps an AccountManager, taken from a Context or passed in directly; Preconditions.checkNotNull
 * makes construction fail with a NullPointerException when the manager is null.
 */
package app.accounts;

import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.util.Preconditions;

public final class AccountProvider {

    private final AccountManager accountManager;

    public AccountProvider(Context context) {
        this(AccountManager.get(context));
    }

    public AccountProvider(AccountManager accountManager) {
        this.accountManager = Preconditions.checkNotNull(accountManager);
    }
}
