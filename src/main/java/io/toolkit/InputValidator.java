package io.toolkit;

/**
 * The string that must be returned from the validator.
 *
 *
 */
public interface InputValidator
{
    /**
     * The validator for a string.
     *
     * @param s The string proposed
     */
    public boolean validate(String s);
}
