/*
 * Plain holder for a remote computer's id and public key.
 */
package com.renlevo.dragy;

public final class RemoteComputer {
    public String id;
    public String publicKey;
}
