/*
 * Checks that a ConsumerProfile built with every builder setter, some plain and some set-prefixed,
 * converts to a UserProfile equal to one constructed directly from the same five values.
 */
package com.evdedex.messaging.sdk.api.model

import com.evdedex.messaging.model.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsumerProfileTest {
    @Test
    fun builderAndUserProfileKeepEachField() {
        val profile = ConsumerProfile.Builder().firstName("Ann").setLastName("Lee").nickname("al")
            .setPhoneNumber("555").avatarUrl("https://a/b.png").build()
        assertEquals(UserProfile("Ann", "Lee", "555", "al", "https://a/b.png"), profile.toUserProfile())
    }
}
