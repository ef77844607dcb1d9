package com.ixrerex.core.extraction.nfc

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implements

/**
 * Robolectric answers IsoDep with canned bytes; these empty shadows let the framework's own IsoDep
 * talk to the tag's service, i.e. to the chip stand-in.
 */
@Implements(IsoDep::class)
class RealIsoDep

/**
 * Lets the real BasicTagTechnology run as well, since IsoDep inherits connect and transceive from
 * it.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
class RealTagTechnology
