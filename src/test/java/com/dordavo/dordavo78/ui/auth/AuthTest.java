/*
 * Covers the login and registration screens against the test server. A success is seen when the
 * screen starts HomeActivity, and then TokenStore is checked; a refusal is seen through its toast
 * and an absent token. The login test also checks that the app's socket, first authenticated for
 * an earlier user, gets bound to the new user after login.
 */
package com.dordavo.dordavo78.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.WebSocketManager;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthTest extends AppTest {

    private static void type(Activity a, int id, String text) {
        a.<EditText>findViewById(id).setText(text);
    }

    /**
     * Peeks without consuming the intent, so repeated polls keep seeing the same started activity.
     */
    private static void awaitHome(Activity a) {
        await("home opened", () -> {
            Intent next = shadowOf(a).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(HomeActivity.class.getName());
        });
    }

    @Test
    public void loginSavesTheSessionReconnectsTheSocketAndOpensHome() {
        Backend.Session previous = Backend.newUser("Прежний");
        // The socket is authenticated for an earlier user and the session is then cleared, so the
        // login has to move the socket to the new user; socketAuthentications is 1 at this point.
        signIn(previous);
        awaitSocket();
        TokenStore.clear(app);
        Backend.Session user = Backend.newUser("Иван");
        LoginActivity login = logIn(user);

        awaitHome(login);
        assertEquals(user.id, TokenStore.getUserId(app));
        assertEquals(user.token.length(), TokenStore.getAccessToken(app).length());
        assertEquals(true, login.isFinishing());

        // The socket now speaks for the new user: a private message to them arrives on it.
        AtomicBoolean received = new AtomicBoolean();
        // The listener is added before waiting on the second authentication, so a message that
        // arrives just after it is still caught.
        WebSocketManager.getInstance(app).on("private-message", args -> received.set(true));
        // Two authentications: the earlier user's and then the new user's.
        await("socket reconnected", () -> socketAuthentications() == 2);
        previous.call("POST", "chat/private", Map.of("toUserId", user.id, "text", "Привет"));
        await("private message on the new socket", received::get);
    }

    @Test
    public void loginRefusalsShowTheReason() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With empty fields the click is refused on the spot with the empty-fields toast.
        login.findViewById(R.id.btn_login).performClick();
        awaitToast(app.getString(R.string.error_empty_fields));

        Backend.Session user = Backend.newUser("Иван");
        type(login, R.id.login_email, user.email);
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The server's refusal text is shown as the toast, and nothing is saved.
        awaitToast("Неверный пароль");
        assertNull(TokenStore.getAccessToken(app));
    }

    @Test
    public void registrationSignsInAndRefusesMismatchesAndUnknownCodes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_go_to_register).performClick();
        // Consumes the intent that the register link started and builds RegisterActivity from it,
        // as the system would.
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();

        // nanoTime keeps the email new on every run against the same server.
        String email = "new." + System.nanoTime() + "@dordavo.test";
        type(reg, R.id.reg_email, email);
        type(reg, R.id.reg_password, "pass1");
        type(reg, R.id.reg_confirm_password, "pass2");
        reg.findViewById(R.id.btn_register).performClick();
        awaitToast(app.getString(R.string.error_passwords_dont_match));

        type(reg, R.id.reg_confirm_password, "pass1");
        // The passwords now match, so this time the server refuses, because of the unknown invite
        // code.
        type(reg, R.id.reg_invite_code, "NO-SUCH-CODE");
        reg.findViewById(R.id.btn_register).performClick();
        awaitToast("Неверный код приглашения");
        assertNull(TokenStore.getAccessToken(app));

        // With the code cleared, registration goes through and opens home.
        type(reg, R.id.reg_invite_code, "");
        reg.findViewById(R.id.btn_register).performClick();
        awaitHome(reg);
        long id = TokenStore.getUserId(app);
        assertEquals(email, Backend.call(TokenStore.getAccessToken(app), "GET", "users/me", null)
                .getAsJsonObject().get("email").getAsString());
        // The admin took the first id when the server started, so a fresh account has a larger
        // one.
        assertEquals(true, id > 1);
    }
}
