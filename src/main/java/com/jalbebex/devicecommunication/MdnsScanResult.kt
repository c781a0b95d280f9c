/*
 * Message carrying found services, which the actor maps into device profiles.
 */
package com.jalbebex.devicecommunication

import android.net.nsd.NsdServiceInfo

internal data class MdnsScanResult(val services: List<NsdServiceInfo>)
