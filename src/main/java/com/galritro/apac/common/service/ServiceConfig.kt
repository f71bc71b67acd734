package com.galritro.apac.common.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galritro.apac.common.db.CommonDatabase

/**
 * Calls onEnabled or onDisabled each time the server's config for the service changes; while
 * the server has sent no config for it, neither is called.
 */
fun observeIsServiceEnabled(
    lifecycleOwner: LifecycleOwner,
    commonDB: CommonDatabase,
    environment: String,
    serviceCode: String,
    onEnabled: () -> Unit,
    onDisabled: () -> Unit
) {
    var last: Boolean? = null
    commonDB.configDao().observe(environment, serviceCode).observe(lifecycleOwner, Observer { config ->
        if (config == null || config.enabled == last) return@Observer
        last = config.enabled
        if (config.enabled) onEnabled() else onDisabled()
    })
}
