package com.seldabex.servletexec;

/**
 * The common superclass of the classes that listen on a port: the built-in web server and the
 * web-server adapter listener.
 */
public abstract class PortListener {
}
