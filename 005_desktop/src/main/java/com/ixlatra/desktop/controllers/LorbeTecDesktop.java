package com.ixlatra.desktop.controllers;

/**
 * Entry point that only delegates to com.ixlatra.desktop.LorbeTecDesktop.main with the same
 * arguments.
 */
public class LorbeTecDesktop {
    
    public static void main(String[] args) throws Exception {
        com.ixlatra.desktop.LorbeTecDesktop.main(args);
    }
}
