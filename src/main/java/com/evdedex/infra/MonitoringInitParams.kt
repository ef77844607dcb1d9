package com.evdedex.infra

/**
 * Monitoring's part of the SDK's initialisation: the app install id its requests go under.
 */
class MonitoringInitParams(val appInstallId: String?)
