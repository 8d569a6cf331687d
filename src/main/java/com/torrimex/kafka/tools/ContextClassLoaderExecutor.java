package com.torrimex.kafka.tools;

/**
 * Runs a block of code with a given context classloader.
 *
 * @param <T> the value type returned when the call to execute is done
 */
public abstract class ContextClassLoaderExecutor<T> {

    /**
     * Actual execution.
     * @return the result of the execution
     * @throws Exception if there is an exception
     */
    public abstract T doExecute() throws Exception;

    /**
     * Executes the block of code with a different context classloader, and restores immediately the previous one.
     * @param execCl the classloader to use in this call to execute
     * @return the result of the execution
     * @throws Exception if there is an exception
     */
    public T execute(ClassLoader execCl) throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(execCl);
            return doExecute();
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

}
