/*
 * Data holder for a service's name, path, free-text description and JSON schemas for its request
 * and response.
 */
package appnet.hstp;

import java.util.Objects;

public class ServiceDescription {
    public String serviceName;
    public String servicePath;
    public String description;
    public String requestSchema; // 请求的 Schema Json 描述
    public String responseSchema; // 应答的 Schema Json 描述


    public ServiceDescription(String serviceName, String servicePath, String description, String requestSchema, String responseSchema) {
        this.serviceName = serviceName;
        this.servicePath = servicePath;
        this.description = description;
        this.requestSchema = requestSchema;
        this.responseSchema = responseSchema;
    }

    public ServiceDescription() {
    }

    /**
     * Equality uses only serviceName and servicePath, matching hashCode; description and schemas
     * are ignored, so two entries for the same service and path count as one in a hash set even if
     * their text differs.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ServiceDescription that)) return false;
        return Objects.equals(serviceName, that.serviceName) && Objects.equals(servicePath, that.servicePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceName, servicePath);
    }
}
