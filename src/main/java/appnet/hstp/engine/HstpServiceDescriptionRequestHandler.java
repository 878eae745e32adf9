/*
 * Keeps a list of service descriptions and answers description requests with the matching entries
 * as JSON. Lookups filter by service name and path, and a null argument matches every value, so
 * remove and set with a null argument affect many entries at once. add skips an entry that
 * ServiceDescription.equals finds already stored.
 */
package appnet.hstp.engine;

import appnet.hstp.JSON;
import appnet.hstp.ServiceDescription;
import appnet.hstp.ServiceDescriptionRequestHandler;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceRequest;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * 引擎的服务描述：每个端点一条，名称或路径为 null 时匹配所有
 */
public class HstpServiceDescriptionRequestHandler implements ServiceDescriptionRequestHandler {
    private final ServiceEngine serviceEngine;
    private final List<ServiceDescription> descriptions = new CopyOnWriteArrayList<>();

    public HstpServiceDescriptionRequestHandler(ServiceEngine serviceEngine) {
        this.serviceEngine = serviceEngine;
    }

    @Override
    public ServiceEngine getServiceEngine() {
        return serviceEngine;
    }

    @Override
    public void addServiceDescription(String serviceName, String path, String description, String requestSchema, String responseSchema) {
        ServiceDescription added = new ServiceDescription(serviceName, path, description, requestSchema, responseSchema);
        if (!descriptions.contains(added)) {
            descriptions.add(added);
        }
    }

    @Override
    public Collection<ServiceDescription> getServiceDescriptions(String serviceName, String path) {
        return descriptions.stream().filter(d -> (serviceName == null || serviceName.equals(d.serviceName))
                && (path == null || path.equals(d.servicePath))).collect(Collectors.toList());
    }

    @Override
    public void setServiceDescription(String serviceName, String path, String description, String requestSchema, String responseSchema) {
        // Removing first makes set replace every entry for that name and path. For example,
        // set(null, "/x", ...) removes the entries of every service at "/x" and then adds one
        // entry whose name is null.
        removeServiceDescription(serviceName, path);
        addServiceDescription(serviceName, path, description, requestSchema, responseSchema);
    }

    @Override
    public void removeServiceDescription(String serviceName, String path) {
        descriptions.removeAll(getServiceDescriptions(serviceName, path));
    }

    @Override
    public void onRequest(ServiceRequest request) {
        // The requested USL's service name and path select the entries. When nothing matches, Gson
        // writes an empty array "[]".
        String reply = JSON.toString(getServiceDescriptions(request.getUSL().getServiceName(), request.getUSL().getPath()));
        // Passing null headers keeps the existing response headers.
        request.respond(null, reply.getBytes(StandardCharsets.UTF_8));
    }
}
