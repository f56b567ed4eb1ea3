/*
 * Stand-in for the Karoo SDK's data-field models (io.hammerhead.karooext.models) that this
 * project uses; no registry serves the SDK. Written from this project's calls only.
 */
package io.hammerhead.karooext.models

/** One reading of a data type: each field's value, keyed by field name. */
data class DataPoint(val dataTypeId: String, val values: Map<String, Double>)

object DataType {
    object Field {
        const val SINGLE = "SINGLE"
    }
}

/** What a numeric data field shows. */
sealed class StreamState {
    data object Searching : StreamState()

    data object NotAvailable : StreamState()

    data class Streaming(val dataPoint: DataPoint) : StreamState()
}

/** How the host lays out a graphical field: its size in grid cells, and whether it is a preview. */
data class ViewConfig(val gridSize: Pair<Int, Int>, val preview: Boolean)

/** What a graphical field tells the host besides its views. */
sealed class ViewEvent

data class UpdateGraphicConfig(val showHeader: Boolean) : ViewEvent()

data class ShowCustomStreamState(val message: String, val color: Int?) : ViewEvent()
