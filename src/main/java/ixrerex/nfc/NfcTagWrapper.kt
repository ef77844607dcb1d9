/*
 * Adapts an IsoDep link to the card service used by jmrtd. open connects only when not already
 * connected and then sets a 5000 ms timeout, transmit passes raw APDU bytes both ways, and close
 * never throws because it swallows any failure.
 */
package ixrerex.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

/**
 * The card service over a discovered tag's ISO-DEP link, for jmrtd. A lost tag surfaces as
 * TagLostException.
 */
class NfcTagWrapper(tag: Tag) : CardService() {
    private val isoDep = IsoDep.get(tag)

    override fun open() {
        if (!isoDep.isConnected) isoDep.connect()
        isoDep.timeout = 5000
    }

    override fun isOpen() = isoDep.isConnected

    override fun transmit(command: CommandAPDU) = ResponseAPDU(isoDep.transceive(command.bytes))

    override fun getATR(): ByteArray? = isoDep.historicalBytes

    override fun isExtendedAPDULengthSupported() = isoDep.isExtendedLengthApduSupported

    override fun close() {
        runCatching { isoDep.close() }
    }

    /**
     * Also checks the cause, so a lost tag counts even when it arrives wrapped in another
     * exception.
     */
    override fun isConnectionLost(e: Exception) = e is TagLostException || e.cause is TagLostException
}
