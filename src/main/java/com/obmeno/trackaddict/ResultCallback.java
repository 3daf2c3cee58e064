package com.obmeno.trackaddict;

import core.Mpvi2;

/**
 * The base handleMpvi throws NullPointerException, so subclasses must override it. run does
 * nothing.
 */
public class ResultCallback implements Runnable {
    // Derived classes should force implementation of a handler for the response object:
    public void handleMpvi(Mpvi2 mpvi) { throw new NullPointerException(); }
    public ResultCallback() { }
    @Override
    public void run() { }
}
