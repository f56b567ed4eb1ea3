/*
 * Stand-in for the Karoo SDK's ViewEmitter (io.hammerhead.karooext.internal), through which a
 * graphical data field sends its views and view events to the host; no registry serves the SDK.
 * Written from this project's calls only.
 */
package io.hammerhead.karooext.internal

import android.widget.RemoteViews
import io.hammerhead.karooext.models.ViewEvent

class ViewEmitter(
    private val onEvent: (ViewEvent) -> Unit,
    private val onView: (RemoteViews) -> Unit,
) : Emitter<ViewEvent>(onEvent) {
    fun updateView(view: RemoteViews) = onView(view)
}
