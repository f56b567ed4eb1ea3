/*
 * Runs migrations once for each change of the installed versionName, measured against the name
 * stored in the "post_update" preferences. executePreInit runs before the service's stores exist
 * and executePostInit after them. Only executePostInit records the version, so the pre-init
 * actions run again on every start until a post-init pass completes.
 */
package com.callelia.cycliqpluskaroo.update.post;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.callelia.cycliqpluskaroo.update.post.actions.IPostInitPostUpdateAction;
import com.callelia.cycliqpluskaroo.update.post.actions.IPreInitPostUpdateAction;
import com.callelia.cycliqpluskaroo.update.post.actions.KarooBellUpdateAction;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Migrations that run once after the app's version changed: the pre-init ones before the service
 * creates its stores, the post-init ones after; the version is recorded once both ran.
 */
public final class PostUpdateActions {

    private static final String PREFS_NAME = "post_update";
    private static final String KEY_LAST_VERSION = "last_version";

    private static final List<IPreInitPostUpdateAction> PRE_INIT = Collections.singletonList(new KarooBellUpdateAction());
    /**
     * Empty, so executePostInit does nothing but record the version.
     */
    private static final List<IPostInitPostUpdateAction> POST_INIT = Collections.emptyList();

    private PostUpdateActions() {}

    public static void executePreInit(PostUpdateContext ctx) {
        if (!isVersionChanged(ctx.getContext())) return;
        for (IPreInitPostUpdateAction action : PRE_INIT) action.execute(ctx);
    }

    public static void executePostInit(PostUpdateContext ctx) {
        Context context = ctx.getContext();
        if (!isVersionChanged(context)) return;
        for (IPostInitPostUpdateAction action : POST_INIT) action.execute(ctx);
        // The version is written after the actions, so an action that throws leaves it unrecorded
        // and every action runs again on the next start. apply writes to disk in the background.
        prefs(context).edit().putString(KEY_LAST_VERSION, currentVersion(context)).apply();
        Timber.i("Post-update actions done for %s", currentVersion(context));
    }

    private static boolean isVersionChanged(Context context) {
        // On a first install nothing is stored yet, and null never equals the current name, so a
        // first install counts as a change.
        return !currentVersion(context).equals(prefs(context).getString(KEY_LAST_VERSION, null));
    }

    private static String currentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
