package com.seldabex.servletexec;

/**
 * Error messages, read from the same messages.properties as StatusMsg.
 */
public class ErrorMsg extends StatusMsg {
}
