package isc.authclt;

/**
 * Marker interface of the classes that report CryptError codes.
 */
public interface CryptErrHead {
}
