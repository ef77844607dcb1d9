package ixrerex.digitalidentity

import android.net.Uri

/**
 * The third party sends the user back to the app with <scheme>://digital-identity[/...].
 */
internal fun Uri.isDigitalIdentityDeepLink(): Boolean = host == "digital-identity"
