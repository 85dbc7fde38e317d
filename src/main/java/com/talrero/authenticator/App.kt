/*
 * At application start, plants Timber's debug logging tree and then passes itself to
 * setAppContext.
 */
package com.talrero.authenticator

import com.fenmevex.sdk.GoSignSDK

import timber.log.Timber

class App : GoSignSDK() {

    override fun onCreate() {
        super.onCreate()

        Timber.plant(Timber.DebugTree())

        setAppContext(this)
    }
}
