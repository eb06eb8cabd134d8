/*
 * States a message-bus client reports through getConnectionState.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public enum MBConnectionState {
    uninitialized,
    connected,
    disconnected,
    error
};
