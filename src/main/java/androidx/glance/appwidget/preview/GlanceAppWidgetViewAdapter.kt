/*
 * Reads a composable's qualified name and size from the XML attributes this view is inflated with.
 * It renders that composable through GlanceRemoteViews and adds the resulting views as a child.
 * The attribute-based init parses the name and size, then hands class name, method name and size
 * to the typed init. Rendering blocks the calling thread until composition finishes.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package androidx.glance.appwidget.preview

import android.appwidget.AppWidgetHostView
import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.ExperimentalGlanceRemoteViewsApi
import androidx.glance.appwidget.GlanceRemoteViews
import kotlinx.coroutines.runBlocking

/**
 * An [AppWidgetHostView] which renders the composable named by the `tools:composableName`
 * attribute of the XML it is inflated from, sized by its `layout_width` / `layout_height`.
 */
internal class GlanceAppWidgetViewAdapter : AppWidgetHostView {

    constructor(context: Context, attrs: AttributeSet) : super(context) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet) {
        // Without this attribute the method returns early, so nothing is rendered and the view
        // stays empty.
        val composableName =
            attrs.getAttributeValue(
                "http://schemas.android.com/tools",
                "composableName"
            ) ?: return
        val composableClass = composableName.substringBeforeLast('.')
        // For example, "pkg.PreviewKt.MyPreview" splits into class "pkg.PreviewKt" and method
        // "MyPreview"; a name with no dot yields the whole string for both.
        val composableMethod = composableName.substringAfterLast('.', composableName)
        // Only plain numbers or "dp" values parse: "120dp" gives 120f, while "wrap_content" or
        // "120px" give null.
        val width = attrs.getAttributeValue(
            "http://schemas.android.com/apk/res/android",
            "layout_width"
        )?.removeSuffix("dp")?.toFloatOrNull()
        val height = attrs.getAttributeValue(
            "http://schemas.android.com/apk/res/android",
            "layout_height"
        )?.removeSuffix("dp")?.toFloatOrNull()
        init(
            composableClass,
            composableMethod,
            if (width != null && height != null) {
                DpSize(width.dp, height.dp)
            } else {
                // Falls back to zero size when either dimension is missing or unparsable.
                DpSize.Zero
            }
        )
    }

    @OptIn(ExperimentalGlanceRemoteViewsApi::class)
    internal fun init(
        className: String,
        methodName: String,
        size: DpSize
    ) {
        val content: @Composable () -> Unit = {
            ComposableInvoker.invokeComposable(className, methodName, currentComposer)
        }
        val remoteViews = runBlocking {
            GlanceRemoteViews().compose(context, size, content = content).remoteViews
        }
        // Inflates the RemoteViews with this view as parent before adding them.
        addView(remoteViews.apply(context, this))
    }
}
