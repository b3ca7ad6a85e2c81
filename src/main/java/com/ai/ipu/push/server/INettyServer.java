/*
 * Lifecycle contract for a network server: start it, then shut it down.
 */
package com.ai.ipu.push.server;

public interface INettyServer {

    public void start() throws Exception;

    public void shutdown() throws Exception;
}
