/*
 * Immutable triple of service name, package and path that identifies one service. The constructor
 * normalizes all three, so equals and hashCode compare the cleaned values.
 */
package appnet.hstp;

import java.util.Objects;

/**
 * 唯一定位服务
 * 定位服务由服务名，服务域，服务路由组成
 */
public class ServiceLocation {
    public final String serviceName;
    public final String servicePackage;
    public final String servicePath;

    public ServiceLocation(final String serviceName, final String servicePackage, String servicePath) {
        this.serviceName = serviceName == null ? null : serviceName.replace(" ", "");
        this.servicePackage = servicePackage == null ? null : servicePackage.replace(" ", "");

        // This loops because one replace pass can leave shorter runs behind: "a///b" becomes
        // "a//b", then "a/b". Spaces are then removed and a leading slash is added, giving "/a/b".
        while (servicePath != null && servicePath.contains("//")) { // 路由不能含有//
            servicePath = servicePath.replace("//", "/");
        }

        if (servicePath != null) {
            servicePath = servicePath.replace(" ", "");
            if (!servicePath.startsWith("/")) { // 不是以/开头
                servicePath = "/" + servicePath;
            }
        }

        this.servicePath = servicePath;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceLocation)) {
            return false;
        }
        ServiceLocation that = (ServiceLocation) o;
        return Objects.equals(serviceName, that.serviceName) &&
                Objects.equals(servicePackage, that.servicePackage) &&
                Objects.equals(servicePath, that.servicePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceName, servicePackage, servicePath);
    }

    @Override
    public String toString() {
        // A null name drops the "name@" prefix and a null path adds nothing. For example, ("svc",
        // "pkg", "x") prints "svc@pkg/x".
        return (serviceName != null ? serviceName + "@" : "") + servicePackage + (servicePath == null ? "" : servicePath);
    }
}
