/*
 * Request handler that also keeps ServiceDescription entries keyed by service name and path, with
 * add, set, lookup and remove operations, and exposes a ServiceEngine.
 */
package appnet.hstp;

import java.util.Collection;

public interface ServiceDescriptionRequestHandler extends ServiceRequestHandler {
    public ServiceEngine getServiceEngine();

    public void addServiceDescription(String serviceName, String path, String description, String requestSchema, String responseSchema);

    public Collection<ServiceDescription> getServiceDescriptions(String serviceName, String path);

    public void setServiceDescription(String serviceName, String path, String description, String requestSchema, String responseSchema);

    public void removeServiceDescription(String serviceName, String path);
}
