package com.prineno.stickies.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.prineno.stickies.NoteItActivity
import com.prineno.stickies.R

/**
 * Shows the page of the "url" extra under the "title" extra. With "tos" true it asks for the terms:
 * accepting is recorded in "sticky_prefs" and opens the main screen, declining leaves the app.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view)
        title = intent.getStringExtra("title")
        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra("url") ?: "")
        if (!intent.getBooleanExtra("tos", false)) {
            findViewById<View>(R.id.tos_buttons).visibility = View.GONE
        }
        findViewById<View>(R.id.accept).setOnClickListener {
            getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit().putBoolean(TOS_ACCEPTED, true).commit()
            setResult(RESULT_OK)
            // The main screen finished when it sent the user here, so it is opened from here.
            startActivity(Intent(this, NoteItActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.decline).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    companion object {
        private const val TOS_ACCEPTED = "tos_accepted"

        @JvmStatic
        fun isTOSAccepted(context: Context): Boolean {
            return context.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getBoolean(TOS_ACCEPTED, false)
        }
    }
}
