/*
 * Opens the link passed in the intent in a web view with JavaScript on and puts the agent's name,
 * also from the intent, in the toolbar.
 */
package com.evdedex.infra.messaging_ui.screen

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.toolbar.CobrowseToolBar

/**
 * The co-browse screen: the call link ([EXTRA_URL]) in a web view, under the toolbar with the
 * agent's name ([EXTRA_AGENT_NAME]).
 */
class CoBrowseActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lpmessaging_ui_cobrowse)
        // Missing extras become empty strings, both here and for the URL below, rather than null.
        findViewById<CobrowseToolBar>(R.id.lpui_toolbar).setAgentName(intent.getStringExtra(EXTRA_AGENT_NAME).orEmpty())
        // The setting is changed before loadUrl, so scripts run from the first page load.
        findViewById<WebView>(R.id.lpui_webview).apply { settings.javaScriptEnabled = true }.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_AGENT_NAME = "agentName"
    }
}
