/*
 * Starts the graphical "Device controls" field through the Karoo host and waits until two of its
 * texts end in "%". It then renders the field's latest RemoteViews at a fixed 240 x 300 dp size,
 * prints every text in the result and saves it as target/screens/device_controls.png. Nothing can
 * be read before the host has emitted a RemoteViews, so `apply` and `texts` are re-run on each
 * poll. The view stream is cancelled at the end.
 */
package com.callelia.cycliqpluskaroo;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callelia.cycliqpluskaroo.stubs.KarooHost;

import io.hammerhead.karooext.models.ViewConfig;

import kotlin.Pair;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start's part for the graphical "Device controls" field: the Karoo host starts its view, applies
 * the RemoteViews the field emits to a view, prints what it shows and writes it as a PNG.
 */
final class StartDeviceControls {

    /**
     * Field size in dp, passed to the host in the ViewConfig and later converted to pixels for the
     * bitmap.
     */
    private static final int WIDTH_DP = 240;
    private static final int HEIGHT_DP = 300;

    private StartDeviceControls() {}

    static void run(Application app, KarooHost host) {
        KarooHost.ReceivedView field = host.startView("DATATYPE_DEVICE_CONTROLS", new ViewConfig(new Pair<>(WIDTH_DP, HEIGHT_DP), false));
        // Shown once both tiles have their battery.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Each pass inflates the latest RemoteViews again, so a later emission with both batteries
        // filled in is what ends the wait. After 20 s of wall time the loop stops whether or not
        // the condition holds.
        while ((field.getLast() == null || texts(apply(app, field)).stream().filter(t -> t.endsWith("%")).count() < 2)
                && System.nanoTime() < deadline) {
            // Runs main-looper tasks due within the next 100 ms of looper time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // A fresh inflation of the latest emission, because the views built while polling are
        // thrown away.
        View view = apply(app, field);
        System.out.println("[start] field \"Device controls\" (" + field.getViews().size() + " views) shows " + texts(view));

        float density = app.getResources().getDisplayMetrics().density;
        // Rounded to whole pixels; at density 1.5, 240 dp gives 360 px and 300 dp gives 450 px.
        int width = Math.round(WIDTH_DP * density);
        int height = Math.round(HEIGHT_DP * density);
        // EXACTLY specs force the view to the field's full size, and layout must run before draw
        // or the view would draw at zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the bitmap first so any transparent parts of the field come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File png = new File("target/screens/device_controls.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("[start] wrote " + png);
        // Ends the view stream started at the top once the capture is written.
        field.getEmitter().cancel();
    }

    /** The field's latest RemoteViews, applied as the host applies them. */
    private static View apply(Application app, KarooHost.ReceivedView field) {
        // Each call builds a new view tree from the RemoteViews, using an unattached FrameLayout
        // as the parent for layout parameters.
        return field.getLast().apply(app, new FrameLayout(app));
    }

    /**
     * Walks the tree depth-first in child order and collects every TextView's text. Unlike the
     * screen walker, it keeps empty and hidden texts.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
