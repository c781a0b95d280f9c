package com.jalbebex.actors;

/** What an actor's receive() threw, handed to rescue(). */
public class ActorExecutionException extends RuntimeException {
    private final Throwable innerException;

    public ActorExecutionException(Throwable innerException) {
        super(innerException);
        this.innerException = innerException;
    }

    public Throwable getInnerException() {
        return innerException;
    }
}
