/*
 * Checks what registering a friend with my invite code does. The referrals screen lists the friend
 * by name, and the wallet shows one reward transaction. inviteCode reads the code from users/me,
 * and Backend.register creates the friend with that code before the screen under test is opened.
 */
package com.dordavo.dordavo78.ui.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReferralsAndWalletTest extends AppTest {

    private static String inviteCode(Backend.Session s) {
        return s.call("GET", "users/me", null).getAsJsonObject().get("inviteCode").getAsString();
    }

    @Test
    public void referralsListWhoRegisteredWithMyCode() {
        Backend.Session me = Backend.newUser("Пригласивший");
        signIn(me);
        // This screen is opened before any referral exists, so the empty text must show.
        ReferralsActivity empty = Robolectric.buildActivity(ReferralsActivity.class).setup().get();
        await("empty text", () -> empty.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        // nanoTime keeps the friend's email unique from one registration to the next against the
        // same backend.
        String friend = "friend." + System.nanoTime();
        Backend.register(friend + "@dordavo.test", "Друг", inviteCode(me));
        // A new activity is built because the first one loaded its list before the friend
        // registered.
        ReferralsActivity screen = Robolectric.buildActivity(ReferralsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_referrals);
        await("listed", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Друг", ((TextView) row(list, 0).findViewById(R.id.tv_referral_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void theWalletShowsTheReferralReward() {
        Backend.Session me = Backend.newUser("Пригласивший");
        String friend = "friend." + System.nanoTime();
        Backend.register(friend + "@dordavo.test", "Друг", inviteCode(me));
        signIn(me);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        TextView balance = wallet.findViewById(R.id.tvBalance);
        await("balance", () -> balance.getText().length() > 0);
        // String.format uses the default locale, so 100.0 may come out as 100.00 or 100,00;
        // building the expected text the same way matches either.
        assertEquals(String.format("%.2f ₽", 100.0), balance.getText().toString());
        RecyclerView history = wallet.findViewById(R.id.rvTransactions);
        await("history", () -> history.getAdapter().getItemCount() == 1);
        View row = row(history, 0);
        // Credits are shown with a leading plus sign.
        assertEquals("+" + String.format("%.2f", 100.0) + " ₽", ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
        // Named at sign-up, before a profile name: after the email.
        assertEquals("Бонус за приглашение: " + friend, ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
    }
}
