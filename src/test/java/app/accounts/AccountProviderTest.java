/*
 * Robolectric test checking that AccountProvider builds from the application context and that the
 * AccountManager constructor rejects null with a NullPointerException.
 */
package app.accounts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountProviderTest {
    @Test
    public void buildsFromContextAndRefusesNullManager() {
        assertNotNull(new AccountProvider(RuntimeEnvironment.getApplication()));
        // The cast selects the AccountManager constructor over the Context one.
        assertThrows(NullPointerException.class, () -> new AccountProvider((AccountManager) null));
    }
}
