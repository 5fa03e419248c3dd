package org.globus.ogsa.migol.ais.impl;

/**
 * Possible token types.
 */
public enum TokenType {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
     */
    REGULAR,
    JOIN,
    COMMIT,
    FIRST_COMMIT
}
