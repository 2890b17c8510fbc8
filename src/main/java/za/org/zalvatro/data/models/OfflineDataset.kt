/*
 * Pairs an OfflineSync dataset with an info label and mutable progress, starting at 0.
 */
package za.org.zalvatro.data.models

import za.org.zalvatro.common.OfflineSync

data class OfflineDataset(
    val dataset: OfflineSync,
    val info: String,
    var progress: Int = 0
)
