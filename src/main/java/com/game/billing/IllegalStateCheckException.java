/*
 * A checked exception that carries only a message string.
 */
package com.game.billing;

public class IllegalStateCheckException extends Exception {
    public IllegalStateCheckException(String errComment)
    {
        super(errComment);
    }
}
