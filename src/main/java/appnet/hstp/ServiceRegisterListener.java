/*
 * Notified with a service's name, package and path when its registration changes.
 */
package appnet.hstp;

public interface ServiceRegisterListener {
    public void onServiceRegisterChanged(String serviceName, String servicePackage, String servicePath, boolean registered);
}
