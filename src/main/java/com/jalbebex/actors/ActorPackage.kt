package com.jalbebex.actors

/** An actor whose receive hands each message, as T, to body. */
fun <T> actor(body: (T) -> Unit): Actor = object : Actor() {
    @Suppress("UNCHECKED_CAST")
    override fun receive(message: Any?): Any? {
        body(message as T)
        return Unit
    }
}
