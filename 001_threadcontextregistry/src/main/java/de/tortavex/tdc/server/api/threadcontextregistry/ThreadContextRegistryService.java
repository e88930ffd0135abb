package de.tortavex.tdc.server.api.threadcontextregistry;

/**
 * The Request Context Service could be used to store information/parameter in the context of a
 * Request.
 */
public interface ThreadContextRegistryService {

    /**
     * put a value
     *
     * @param key   the key
     * @param value the value to register
     */
    void put(Object key, Object value);

    /**
     * get the value for the key
     *
     * @param key   the key
     * @param <T>   The value type of the stored value
     * @return the value related to the key
     */
    <T> T get(Object key);

    /**
     * registers the {@link IDisposable} in the registry
     * @param disposable The {@link IDisposable} to register
     */
    void registerDisposable(IDisposable disposable);

    /**
     * disposes all registered disposables
     */
    void dispose();

    /**
     * diposes a given disposable and removes it from the context
     * @param disposable the {@link IDisposable} to dispose
     */
    void dispose(IDisposable disposable);
}
