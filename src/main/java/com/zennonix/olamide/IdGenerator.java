package com.zennonix.olamide;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new id on every call (request codes for PendingIntents). */
public class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int next() {
        return nextId.getAndIncrement();
    }
}
