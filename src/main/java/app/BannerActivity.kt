/*
 * Shows a banner screen built from the intent extras that BannerLauncher sets: a title, a
 * description, up to two link buttons and an image. onCreate fills the text views and both buttons
 * right away. It then fetches the image on a background thread and posts the bitmap back to the UI
 * thread. Each visible button opens its link in another app and closes this screen.
 */
package app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.net.URL

/** The recommendation banner's screen that BannerLauncher opens. */
class BannerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.banner)

        findViewById<TextView>(ViewIds.bannerTitle).text = intent.getStringExtra("title")
        findViewById<TextView>(ViewIds.bannerDesc).text = intent.getStringExtra("desc")
        bindButton(findViewById(ViewIds.bannerButton), intent.getStringExtra("btnText"), intent.getStringExtra("url"))
        bindButton(findViewById(ViewIds.bannerButton2), intent.getStringExtra("btnText2"), intent.getStringExtra("url2"))

        // A missing extra becomes an empty address. URL then throws, the catch turns that into
        // null, and the screen shows no image.
        val imageUrl = intent.getStringExtra("imageUrl").orEmpty()
        // Android refuses network reads on the main thread, so the fetch runs here. Any failure to
        // connect or to decode leaves the image view as it was.
        Thread {
            val bitmap = try {
                URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) {
                runOnUiThread { findViewById<ImageView>(ViewIds.bannerImage).setImageBitmap(bitmap) }
            }
        }.start()
    }

    private fun bindButton(button: Button, text: String?, url: String?) {
        // A button is hidden only when its text and its link are both null or empty.
        // BannerLauncher.show passes empty strings for the second pair, so that call leaves one
        // button.
        if (text.isNullOrEmpty() && url.isNullOrEmpty()) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        button.text = text
        button.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            finish()
        }
    }
}
