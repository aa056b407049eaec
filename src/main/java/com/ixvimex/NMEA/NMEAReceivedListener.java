/*
 * Callbacks an implementer supplies to hear of message traffic, connection success or failure, and
 * a host IP.
 */
package com.ixvimex.NMEA;

/**
 * Interface for communication callbacks
 */

public interface NMEAReceivedListener {
    void OnMessageReceived(String message);
    void OnMessageSent(String message);
    void OnConnectSuccess();
    void  OnConnectionerror();
    void OnHostIPReceived(String ip);
}
