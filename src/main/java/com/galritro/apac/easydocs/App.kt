/*
 * Application entry point that creates the document repository and starts a comms thread wired to
 * DocsNotify before passing that thread to the base application.
 */
package com.galritro.apac.easydocs

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.easydocs.db.DocsRepo
import com.galritro.apac.easydocs.network.DocsNotify

import timber.log.Timber

class App: BaseApplication(), Application.ActivityLifecycleCallbacks  {

    /**
     * lateinit: assigned in onCreate; reading it earlier throws.
     */
    lateinit var repo: DocsRepo

    lateinit var nfy : DocsNotify
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installs multidex before any other startup code can touch secondary dex classes.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        repo = DocsRepo(this)

        Timber.i("Calling Init for comms")
        nfy = DocsNotify(this)
        val ct = CommsThread(this, nfy)
        ct.start()
        setCommsThread(ct)
    }
}
