/*
 * Four failure categories: network, TLS, server and signature.
 */
package app.activation.lease;

public enum FailureKind {
    NETWORK,
    TLS,
    SERVER,
    SIGNATURE
}
