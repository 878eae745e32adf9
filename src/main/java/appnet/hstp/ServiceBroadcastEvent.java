/*
 * Declares an empty event type with no fields or methods.
 */
package appnet.hstp;

public class ServiceBroadcastEvent {
}
