/*
 * Three service modes: message, stream and diagram.
 */
package appnet.hstp;

public enum ServiceMode {
    MESSAGE, STREAM, DIAGRAM;
}
