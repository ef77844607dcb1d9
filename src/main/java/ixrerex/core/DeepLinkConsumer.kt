/*
 * Lets a component take a deep link Uri and answer with a Boolean.
 */
package ixrerex.core

import android.net.Uri

interface DeepLinkConsumer {

    fun consume(deepLink: Uri): Boolean
}
