package com.ai.ipu.basic.log;

/**
 * Stand-in for ipu-basic's ILogger (the maker's library is not served): the members this project calls.
 */
public interface ILogger {

    void debug(String message);

    void info(String message);

    void error(String message);

    void error(String message, Throwable t);
}
