/*
 * Wraps a list of device subscriptions as one immutable value.
 */
package base.hubble.subscriptions

data class SubscriptionStatus(val subscriptions: List<DeviceSubscription>)
