package com.evdedex.messaging.sdk.api.model

import com.evdedex.infra.log.LPLog
import com.evdedex.messaging.model.UserProfile

/**
 * A class that models the consumer profile.
 *
 */
data class ConsumerProfile(val firstName: String?,
                           val lastName: String?,
                           val nickname: String?,
                           val phoneNumber: String?,
                           val avatarUrl: String?) {

    /**
     * UserProfile takes phone number before nickname, so the arguments are reordered here; keep
     * this order if either signature changes.
     */
    fun toUserProfile(): UserProfile {
        return UserProfile(firstName, lastName, phoneNumber, nickname, avatarUrl)
    }

    /**
     * Each setter has two spellings, plain and "set"-prefixed, that write the same field; the last
     * call wins whichever form was used. Unset fields stay null.
     */
    class Builder {
        private var firstName: String? = null
        private var lastName: String? = null
        private var nickname: String? = null
        private var phoneNumber: String? = null
        private var avatarUrl: String? = null

        /**
         * Add the consumer's first name.
         * @param firstName the consumer's first name
         * @return this Builder
         */
        fun firstName(firstName: String?): Builder {
            this.firstName = firstName
            return this
        }

        /**
         * Add the consumer's last name.
         * @param lastName the consumer's last name
         * @return this Builder
         */
        fun lastName(lastName: String?): Builder {
            this.lastName = lastName
            return this
        }

        /**
         * Add the consumer's nickname name.
         * @param nickname the consumer's nickname
         * @return this Builder
         */
        fun nickname(nickname: String?): Builder {
            this.nickname = nickname
            return this
        }

        /**
         * Add the consumer's phone number.
         * @param phoneNumber the consumer's phone number
         * @return this Builder
         */
        fun phoneNumber(phoneNumber: String?): Builder {
            this.phoneNumber = phoneNumber
            return this
        }

        /**
         * Add the consumer's avatar Url.
         * @param avatarUrl the consumer's avatar Url
         * @return this Builder
         */
        fun avatarUrl(avatarUrl: String?): Builder {
            this.avatarUrl = avatarUrl
            return this
        }

        /**
         * Add the consumer's first name to the represented object
         * @return this Builder
         */
        fun setFirstName(firstName: String?): Builder {
            this.firstName = firstName
            return this
        }

        /**
         * Add the consumers's last name to the represented object
         * @return this Builder
         */
        fun setLastName(lastName: String?): Builder {
            this.lastName = lastName
            return this
        }

        /**
         * Add the consumers's nickname to the represented object
         * @return this Builder
         */
        fun setNickname(nickname: String?): Builder {
            this.nickname = nickname
            return this
        }

        /**
         * Add the consumers's phone number to the represented object
         * @return this Builder
         */
        fun setPhoneNumber(phoneNumber: String?): Builder {
            this.phoneNumber = phoneNumber
            return this
        }

        /**
         * Add the consumers's avatar Url to the represented object
         * @return this Builder
         */
        fun setAvatarUrl(avatarUrl: String?): Builder {
            this.avatarUrl = avatarUrl
            return this
        }

        /**
         * Build the [ConsumerProfile] from this Builder
         * @return the created [ConsumerProfile]
         */
        fun build(): ConsumerProfile {
            // Argument order must match the primary constructor: nickname comes before
            // phoneNumber.
            return ConsumerProfile(firstName, lastName, nickname, phoneNumber, avatarUrl)
        }
    }

    /**
     * Runs for every instance, including copies made by the data-class copy(), so each one is
     * logged; the profile passes through LPLog.mask because it holds personal details.
     */
    init {
        LPLog.v(TAG, "Built a " + LPLog.mask(this))
    }

    companion object {
        private const val TAG = "ConsumerProfile"
    }
}
