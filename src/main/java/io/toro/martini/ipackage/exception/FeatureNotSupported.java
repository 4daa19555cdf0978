package io.toro.martini.ipackage.exception;

/**
 * Thrown when a package is asked for a feature that it does not have
 */
public class FeatureNotSupported extends RuntimeException
{
    /**
     * Unchecked, so callers of getFeature need not declare it.
     */
    public FeatureNotSupported(String message)
    {
        super(message);
    }
}
