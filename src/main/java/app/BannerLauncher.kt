/*
 * Builds the intent that opens BannerActivity, putting the image, text and button fields under the
 * extra keys BannerActivity reads. show is the one-button form: it delegates with an empty text
 * and link for the second button, which BannerActivity then hides.
 */
package app

import android.content.Context
import android.content.Intent

/** Opens the recommendation banner's screen, with one button or two. */
class BannerLauncher {
    fun show(context: Context, imageUrl: String, title: String, desc: String, btnText: String, url: String) {
        showWithSecondButton(context, imageUrl, title, desc, btnText, url, "", "")
    }

    fun showWithSecondButton(
        context: Context,
        imageUrl: String,
        title: String,
        desc: String,
        btnText: String,
        url: String,
        btnText2: String,
        url2: String,
    ) {
        // NEW_TASK lets a context that is not an activity, such as the application, start this
        // screen; Android rejects such a start without the flag.
        val intent = Intent(context, BannerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("imageUrl", imageUrl)
            .putExtra("title", title)
            .putExtra("desc", desc)
            .putExtra("btnText", btnText)
            .putExtra("url", url)
            .putExtra("btnText2", btnText2)
            .putExtra("url2", url2)
        context.startActivity(intent)
    }
}
