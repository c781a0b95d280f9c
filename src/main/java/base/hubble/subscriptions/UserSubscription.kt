package base.hubble.subscriptions

/**
 * One entry of the "plans" list of the user subscriptions reply.
 */
class UserSubscription
