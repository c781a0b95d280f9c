/*
 * Keeps an ordered list of subscriber actors and forwards each published message to every
 * subscriber, in subscription order.
 */
package com.jalbebex.actors

import java.util.ArrayList

abstract class PublishSubscribeActor: Actor() {
    private val clients = ArrayList<Actor>()

    fun publish(message: Any?) {
        for (client in clients) {
            client.send(message)
        }
    }

    fun subscribe(actor: Actor) {
        // Skipping duplicates means each actor gets one copy per publish.
        if(!clients.contains(actor))
            clients.add(actor)
    }

    fun unsubscribe(actor: Actor) {
        if(clients.contains(actor))
            clients.remove(actor)
    }
}
