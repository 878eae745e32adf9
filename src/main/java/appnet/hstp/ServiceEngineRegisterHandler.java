/*
 * Callback contract for engine registration with a boolean result, unregistration by address and
 * ID, and an authorization key lookup by node ID.
 */
package appnet.hstp;

import java.net.SocketAddress;

public interface ServiceEngineRegisterHandler {
    boolean engineRegister(SocketAddress engineAddress, String engineId, String engineName, String version);

    void engineUnregister(SocketAddress engineAddress, String engineId);

    /**
     * 子类需要重写
     *
     * @param nodeId 节点ID
     * @return 授权密钥
     */
    String engineRegisterAuthorization(String nodeId);
}
