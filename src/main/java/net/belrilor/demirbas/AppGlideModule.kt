/*
 * An empty Glide module whose annotation lets Glide generate its API for the app.
 */
package net.belrilor.demirbas

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {


}
