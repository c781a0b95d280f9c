/*
 * Pairs a Context with an Intent so both travel as one value.
 */
package com.jalbebex.devicecommunication

import android.content.Context
import android.content.Intent

data class GotWifiScannerIntent(val c: Context, val intent: Intent)
