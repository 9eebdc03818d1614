/*
 * Gives the layouts passed to setContentView short names in one place.
 */
package app

import com.zentevik.android.parent.R

/** The app's layouts under the names the code uses. */
object Layouts {
    val main = R.layout.activity_main
    val banner = R.layout.activity_banner
}
