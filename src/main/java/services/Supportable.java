package services;

/**
 *  Implemented by classes that can tell whether they are supported.
 */
public interface Supportable
{
    /**
     * ImplLoader.create accepts only target types that extend this interface.
     */
    boolean isSupported();
}
