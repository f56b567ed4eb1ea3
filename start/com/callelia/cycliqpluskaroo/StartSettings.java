/*
 * Opens the settings screen with the running service bound, prints its preference tree, draws it,
 * then taps "App info" and does the same for that section. Next, it starts an update server with
 * version "0.7", a notes text and a 256 KiB payload, and opens the update screen. It waits for the
 * Update button, captures the screen, presses Update and waits for the status to start with
 * "Installing" before capturing it again. The nested preference fragment is looked up anew by
 * `shown` at each step because the App info tap replaces it. The server is closed once the update
 * screen is done.
 */
package com.callelia.cycliqpluskaroo;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.callelia.cycliqpluskaroo.activities.settings.SettingsActivity;
import com.callelia.cycliqpluskaroo.activities.update.UpdateActivity;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.stubs.UpdateServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's part for the settings and update screens: the settings screen opens with the running
 * service bound as Android binds it, then its App Info section, then the update screen against the
 * update server stand-in, before and after Update is pressed. Each screen is printed and drawn
 * into target/screens/.
 */
final class StartSettings {

    private StartSettings() {}

    static void run(Application app, CalleliaPlusKarooService service) throws IOException {
        Intent intent = CalleliaPlusKarooService.getIntent();
        // Bind calls for the service intent deliver this service's binder, so the settings screen
        // sees the running instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, CalleliaPlusKarooService.class), service.onBind(intent));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs tasks posted during setup, such as fragment transactions, so the preference screen
        // exists before it is read.
        ShadowLooper.idleMainLooper();
        print("settings", shown(settings).getPreferenceScreen());
        png(settings, "settings");
        click(shown(settings).getListView(), "App info");
        // `shown` is called again because the tap swapped in the App info fragment.
        print("settings > app info", shown(settings).getPreferenceScreen());
        png(settings, "settings_app_info");

        // The payload is 256 * 1024 = 262144 bytes. Try-with-resources closes the server once the
        // update screen steps finish.
        try (UpdateServer server = new UpdateServer("0.7", "Brighter lights at night", new byte[256 * 1024]).install()) {
            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            View button = update.findViewById(R.id.button_update);
            // The button becomes visible once the update check is done.
            until(() -> button.getVisibility() == View.VISIBLE);
            print("update", update.findViewById(R.id.container));
            png(update, "update");
            button.performClick();
            // Throws if the status has not changed after 20 s.
            until(() -> ((TextView) update.findViewById(R.id.textview_update_status)).getText().toString().startsWith("Installing"));
            print("update after Update", update.findViewById(R.id.container));
            png(update, "update_installing");
        }
    }

    /**
     * Goes through two fragment levels: the fragment in framelayout_settings, then its child in
     * fragmentcontainerview_settings. The cast fails if that child is not a preference fragment.
     */
    private static PreferenceFragmentCompat shown(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.framelayout_settings)
                .getChildFragmentManager().findFragmentById(R.id.fragmentcontainerview_settings);
    }

    /** Scrolls the list down until the row is on screen, then taps it. */
    private static void click(RecyclerView list, String title) {
        // At most ten passes, each scrolling half the list's height, so rows on consecutive pages
        // overlap and none are skipped. With an 800 px list that is 400 px per pass. If no row
        // matches, it throws.
        for (int page = 0; page < 10; page++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView titleView = row.findViewById(android.R.id.title);
                if (titleView != null && title.contentEquals(titleView.getText())) {
                    row.performClick();
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            ShadowLooper.idleMainLooper();
        }
        throw new IllegalStateException("no row " + title);
    }

    /**
     * Unlike the other start parts' waits, this one throws on timeout and steps the looper in 10
     * ms increments.
     */
    private static void until(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new IllegalStateException("screen did not change");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** One line per preference, scrolled into view or not: title, summary and value. */
    private static void print(String screen, PreferenceGroup group) {
        // Nested groups pass a null screen, so the header is printed only once.
        if (screen != null) System.out.println("[start] screen " + screen + ":");
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // A hidden preference is skipped along with its children.
            if (!preference.isVisible()) continue;
            // Groups print flush and plain preferences indented four spaces. A summary's line
            // breaks become " | " separators.
            StringBuilder line = new StringBuilder(preference instanceof PreferenceGroup ? "" : "    ").append(preference.getTitle());
            if (preference.getSummary() != null) line.append(" | ").append(preference.getSummary().toString().replace("\n", " | "));
            if (preference instanceof TwoStatePreference) line.append(((TwoStatePreference) preference).isChecked() ? " | [on]" : " | [off]");
            System.out.println("[start]     " + line);
            if (preference instanceof PreferenceGroup) print(null, (PreferenceGroup) preference);
        }
    }

    /** One line per text on screen. */
    private static void print(String screen, View root) {
        System.out.println("[start] screen " + screen + ":");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Checks only this view's visibility, but since the walk stops at any hidden group,
        // everything under it is skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[start]     " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
    }

    /**
     * Draws the decor view at its laid-out size, and any write failure propagates as IOException.
     */
    private static void png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
