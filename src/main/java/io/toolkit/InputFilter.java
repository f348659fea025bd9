package io.toolkit;

import java.io.IOException;

/**
 * This is an interface for a input filter.  This can be assigned to
 * a text component and each character input can be allowed, rejected
 * or modified.
 *
 *
 */
public interface InputFilter
{
    /**
     * This means that a numeric/character has been entered.
     */
    public static final int INPUT_HANDLED = -2000;
    /**
     * Like INPUT_HANDLED, this is a negative sentinel, so it cannot collide with a real character
     * code returned from filterInput.
     */
    public static final int INPUT_INVALID = -2001;

    /**
     * Processes the specified input.  Can return any valid int to substitute
     * for the provided input.
     *
     * @param ch The input character-as-integer.
     * @return An int value to substitute.
     */
    public int filterInput(int ch) throws IOException;
}
