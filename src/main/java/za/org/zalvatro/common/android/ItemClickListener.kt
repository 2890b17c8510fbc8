/*
 * A callback that receives a clicked item's position and view.
 */
package za.org.zalvatro.common.android

import android.view.View

interface ItemClickListener {
    fun onItemClick(position: Int, view: View)
}
