/*
 * Opens the app's screens the way the launcher would and records what they show. It registers the
 * running service's binder for bind calls and writes a default name for each saved device. It then
 * resolves the launcher activity through the package manager, starts it and waits until the device
 * list has one row per saved device and the first row reads as connected. The list is printed and
 * drawn. A tap on the first row yields the details intent, which is started while the list screen
 * is paused and then stopped. Once its software version is shown, the details screen is printed
 * and drawn too.
 */
package com.callelia.cycliqpluskaroo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceName;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's part for the screens: the launcher activity named by the manifest opens as Android
 * opens it, with the running service bound; the device list is printed and drawn, then the first
 * device's details, reached by tapping its row.
 */
final class StartScreens {

    /**
     * Output folder for the PNGs, created on first draw.
     */
    private static final File SCREENS = new File("target/screens");

    private StartScreens() {}

    static void run(Application app, CalleliaPlusKarooService service) {
        Intent serviceIntent = CalleliaPlusKarooService.getIntent();
        // Uses the component carried by the service intent itself as the bound component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, serviceIntent.getComponent(), service.onBind(serviceIntent));
        // Unbinding no longer calls onServiceDisconnected, so stopping the list screen later does
        // not report the service as gone to its connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The add device screen stores the name each light advertises; the lights were saved directly.
        for (DeviceId id : service.getSavedDevices()) {
            new DevicePreferences(app, id).setName(DeviceName.getDefaultName(app, id));
        }

        // MAIN + LAUNCHER limited to the app's own package resolves to the activity the manifest
        // marks as launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // Makes the intent explicit so it names exactly the resolved activity.
        launch.setClassName(app, launcher.activityInfo.name);
        System.out.println("[start] launcher " + launcher.activityInfo.name);
        // `setup()` takes the activity through create, start, postCreate, resume and visible, like
        // a real launch.
        ActivityController<? extends Activity> main = Robolectric.buildActivity(activityClass(launcher.activityInfo.name), launch).setup();

        RecyclerView list = main.get().findViewById(R.id.recyclerview_list_devices);
        // Rows are bound asynchronously, so the wait needs both the row count and the first row's
        // connected text before anything is printed.
        until(() -> list.getChildCount() == service.getSavedDevices().size()
                && texts(list.getChildAt(0)).contains(app.getString(R.string.text_connected)));
        System.out.println("[start] device list:");
        for (String row : texts(list)) {
            System.out.println("[start]     " + row);
        }
        draw(main.get(), "list");

        // The row's click starts the details screen; Robolectric records the intent instead of
        // launching it, and `getNextStartedActivity` returns it.
        list.getChildAt(0).performClick();
        Intent details = shadowOf(main.get()).getNextStartedActivity();
        // The list screen pauses before the details screen resumes and stops after it, matching
        // Android's order for an activity change.
        main.pause();
        Activity detailsScreen = Robolectric.buildActivity(activityClass(details.getComponent().getClassName()), details).setup().get();
        main.stop();
        TextView software = detailsScreen.findViewById(R.id.textview_device_details_software_version);
        // The software version arrives after the screen opens. A further second of looper time
        // then lets the remaining fields fill in.
        until(() -> software.getText().length() > 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String name = ((TextView) detailsScreen.findViewById(R.id.textview_device_details_name)).getText().toString();
        System.out.println("[start] details of " + name + ":");
        ViewGroup content = detailsScreen.findViewById(android.R.id.content);
        for (String line : texts(content)) {
            System.out.println("[start]     " + line);
        }
        // The file name comes from the shown name, lower-cased with spaces turned into dashes, so
        // "My Light" becomes details-my-light.png.
        draw(detailsScreen, "details-" + name.toLowerCase().replace(' ', '-'));
    }

    /** Runs main-looper work, advancing the fake clock, until [condition] holds (at most 20 s). */
    private static void until(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The texts shown in [view] and its children in screen order; a row's texts on one line. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not shown, whether hidden itself or through an ancestor, adds nothing,
        // and neither does its subtree.
        if (!view.isShown()) return texts;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) texts.add(text.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                List<String> childTexts = texts(child);
                // Only direct children that are horizontal LinearLayouts are joined, so a row with
                // "Light" and "Connected" gives the single line "Light | Connected".
                boolean row = child instanceof LinearLayout && ((LinearLayout) child).getOrientation() == LinearLayout.HORIZONTAL;
                if (row && !childTexts.isEmpty()) {
                    texts.add(String.join(" | ", childTexts));
                } else {
                    texts.addAll(childTexts);
                }
            }
        }
        return texts;
    }

    private static Class<? extends Activity> activityClass(String name) {
        try {
            // Throws ClassCastException if the named class is not an Activity.
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into target/screens/[name].png. */
    private static void draw(Activity activity, String name) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[start] wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
