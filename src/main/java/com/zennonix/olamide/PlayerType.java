/*
 * Kinds of player; STREAM is the only one defined.
 */
package com.zennonix.olamide;

public enum PlayerType {
    STREAM
}
