package com.ixrerex.sdk.views

import android.app.Activity

/**
 * Hands the host's activity to a scan part that needs one (e.g. for NFC reader mode).
 */
class IxrerexActivityAttacher(val activity: Activity?)
