package de.tortavex.tdc.server.api.threadcontextregistry;

/**
 * The IDisposable could be implemented by classes which could be used as values in context. It
 * estimates that the class has resources which should be disposed if the revent scope is disposed
 */
public interface IDisposable {

    /**
     * diposes the object
     */
    void dispose();

}
