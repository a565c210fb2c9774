// Stand-in for the Google+ API: a plain sign-in, no network. The account comes from setAccount.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private static Person person;
    private static String accountName;

    /** The Google account that can sign in (tests, start command); email null = none. */
    public static void setAccount(String givenName, String familyName, String photoUrl, String email) {
        person = email == null ? null : new Person(givenName, familyName, photoUrl);
        accountName = email;
    }

    public static boolean hasAccount() {
        return person != null;
    }

    public static final class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? person : null;
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? accountName : null;
        }

        /**
         * Does nothing here, so the next connect signs the same account in again; Play services
         * forgets the chosen account.
         */
        public void clearDefaultAccount(GoogleApiClient client) {
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
            // Status code 0 is success; the revoke is never refused here.
            return new PendingResult<>(new Status(0));
        }
    }
}
