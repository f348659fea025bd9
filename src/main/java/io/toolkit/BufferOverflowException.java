package io.toolkit;

/**
 * This is thrown when a viewport buffer exceeds the specified number of
 * lines to buffer.
 *
 *
 */
public class BufferOverflowException extends ToolkitException
{
    /**
     * Adds no state; it exists so callers can catch a buffer-limit failure apart from other
     * toolkit errors.
     */
    private static final long serialVersionUID = 1L;
}
