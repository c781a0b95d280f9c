package base.hubble.subscriptions

import com.jalbebex.actors.Actor

/**
 * Immutable message whose only field records the Actor it came from.
 */
data class AskForConfirmationToApplyFreeTrial (val from:Actor)
