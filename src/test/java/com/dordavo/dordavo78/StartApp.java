/*
 * Drives the real screens one after another inside Robolectric to produce a visual walk-through,
 * with almost no assertions. It signs in with the given or default credentials. If the login
 * screen shows a toast instead of starting an activity, it registers that account instead. It then
 * builds HomeActivity from the intent it received, starts the location service from the intent
 * HomeActivity sent, and selects each tab. After each step, screen lays out and draws the window's
 * decor view into a PNG, then prints the visible texts gathered by collectTexts.
 */
package com.dordavo.dordavo78;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavo.dordavo78.network.LocationService;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.dordavo.dordavo78.ui.auth.LoginActivity;
import com.dordavo.dordavo78.ui.auth.RegisterActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, as the system would: the launcher, sign-in (or sign-up
 * on a first run), home and each of its tabs, and the location service. Each screen is saved as a
 * PNG in target/screens/ and its texts are printed.
 *
 * mvn -q test -Dtest=StartApp [-Ddordavo.email=... -Ddordavo.password=...] [-Ddordavo.api.url=... -Ddordavo.socket.url=...]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String email = System.getProperty("dordavo.email", "master@dordavo.local");
        String password = System.getProperty("dordavo.password", "master78");
        // Permissions are granted before any screen is built, so every permission check during the
        // run finds them already granted.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen("01-login", login);
        fill(login, R.id.login_email, email);
        fill(login, R.id.login_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Either outcome ends the wait: a started activity means the login went through, and a
        // toast means it was refused. peek leaves the intent in the queue so the next line can
        // take it.
        await("signed in or refused", () -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);

        Intent home = shadowOf(login).getNextStartedActivity();
        // No started activity means the login was refused. The account is then created with the
        // same email and password, and whatever RegisterActivity starts after signing up is used
        // as home.
        if (home == null) {
            System.out.println("sign-in: " + ShadowToast.getTextOfLatestToast() + " - signing up " + email);
            login.findViewById(R.id.tv_go_to_register).performClick();
            // The register screen is built from the intent that the login screen's link started,
            // the same way the system would start it.
            Activity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            fill(register, R.id.reg_email, email);
            fill(register, R.id.reg_password, password);
            fill(register, R.id.reg_confirm_password, password);
            screen("02-register", register);
            register.findViewById(R.id.btn_register).performClick();
            await("signed up", () -> shadowOf(register).peekNextStartedActivity() != null);
            home = shadowOf(register).getNextStartedActivity();
        }

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Intent service = shadowOf(homeActivity).getNextStartedService();
        // Robolectric does not run a started service by itself. So the service is created and
        // given onStartCommand, with flags 0 and start id 1, using the exact intent HomeActivity
        // sent.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        System.out.println("started: " + service.getComponent().getShortClassName());

        BottomNavigationView nav = homeActivity.findViewById(R.id.bottom_navigation);
        // Tab ids and file names pair up by index. Chat is selected first even though it is the
        // starting tab, so it also gets its picture.
        int[] tabs = {R.id.nav_chat, R.id.nav_map, R.id.nav_orders, R.id.nav_pm, R.id.nav_more};
        String[] names = {"03-chat", "04-map", "05-orders", "06-private-messages", "07-more"};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            // Gives each tab a fixed 1.5 seconds so its network answers can fill it in before the
            // picture is taken.
            settle();
            screen(names[i], homeActivity);
        }
    }

    private static void fill(Activity activity, int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    /** Lets the screen's requests answer. */
    private static void settle() {
        // await serves as a timed wait here: its condition only becomes true once 1500 ms of wall
        // time have passed since this call.
        long until = System.currentTimeMillis() + 1500;
        await("screen settled", () -> System.currentTimeMillis() > until);
    }

    private static void screen(String name, Activity activity) throws Exception {
        // The decor view is measured and laid out again at its current size with EXACTLY specs, so
        // views that changed since the last pass are placed before drawing. A width or height of
        // zero would make createBitmap throw.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs leaves an existing directory alone. Each run overwrites any file with the same
        // name.
        File dir = new File("target/screens");
        dir.mkdirs();
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false for a view that is invisible or gone, or whose parent is, so such whole
        // subtrees are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field falls back to its hint, so empty form inputs still print what they
            // ask for. Line breaks become spaces so each screen prints on one line.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in drawing order, so texts print top to bottom in
            // layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
