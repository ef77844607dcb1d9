package com.evdedex.infra.utils

import android.content.Context
import com.squareup.picasso.Picasso

/** The one Picasso that loads the SDK's images (agent avatars). */
object PicassoUtils {
    private var picasso: Picasso? = null

    @JvmStatic
    fun get(context: Context): Picasso = picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }
}
