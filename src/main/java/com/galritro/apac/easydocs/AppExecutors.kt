package com.galritro.apac.easydocs

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One thread for database writes, so they run in the order they were queued.
 */
class AppExecutors(private val diskIO: Executor = Executors.newSingleThreadExecutor()) {

    fun diskIO(): Executor = diskIO
}
