/*
 * Message naming a service type; receiving it schedules StopScanningMdns after 5000 ms.
 */
package com.jalbebex.devicecommunication

internal data class MdnsScanStarted(val serviceType: String)
