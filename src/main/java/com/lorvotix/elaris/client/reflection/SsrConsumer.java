package com.lorvotix.elaris.client.reflection;

/** A user of the screen-space reflection system. */
public enum SsrConsumer {
    WATER
}
