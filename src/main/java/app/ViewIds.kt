/*
 * Names the views that findViewById looks up on the main screen and the banner screen, including
 * the open and close controls and both banner buttons. Code and tests share this one list.
 */
package app

import com.zentevik.android.parent.R

/** The app's view ids under the names the code uses. */
object ViewIds {
    val root = R.id.root
    val splash = R.id.splash
    val webView = R.id.webView
    val banner = R.id.banner
    val bannerOpen = R.id.bannerOpen
    val bannerClose = R.id.bannerClose
    val bannerImage = R.id.bannerImage
    val bannerTitle = R.id.bannerTitle
    val bannerDesc = R.id.bannerDesc
    val bannerButton = R.id.bannerButton
    val bannerButton2 = R.id.bannerButton2
}
