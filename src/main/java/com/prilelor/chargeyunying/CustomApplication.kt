/*
 * Publishes the application object through the static inst, set in onCreate; reading inst before
 * that throws, because a lateinit property is still unset.
 */
package com.prilelor.chargeyunying

import io.dcloud.application.DCloudApplication

class CustomApplication : DCloudApplication() {

    companion object {
        @JvmStatic
        lateinit var inst: CustomApplication
        private set
    }

    override fun onCreate() {
        super.onCreate()
        inst = this
    }
}
