/*
 * Stand-in for the Karoo SDK's DataTypeImpl (io.hammerhead.karooext.extension), the base of an
 * extension's data fields; no registry serves the SDK. The host calls startStream on numeric
 * fields and startView on graphical ones. Written from this project's calls only.
 */
package io.hammerhead.karooext.extension

import android.content.Context
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.ViewConfig

abstract class DataTypeImpl(val extension: String, val typeId: String) {
    /** The id the host knows this field by, as the SDK builds it. */
    val dataTypeId: String get() = "TYPE_EXT::$extension::$typeId"

    open fun startStream(emitter: Emitter<StreamState>) {}

    open fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {}
}
