/*
 * Declares the package-level string constant SERVICE_CODE.
 */
package com.galritro.apac.easydocs.util

const val SERVICE_CODE = "EASYDOCS"
