package io.toolkit;

/**
 * This reports an error when an invocation attempted with this toolkit.
 *
 *
 */
public class ToolkitException extends Exception
{
    /**
     * Carries no message or cause; callers know the failure only from its subtype.
     */
    private static final long serialVersionUID = 1L;
}
