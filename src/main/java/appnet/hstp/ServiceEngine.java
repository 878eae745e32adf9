/*
 * Contract for the local engine: it sends service requests, holds registration listeners and
 * handlers, manages broadcast groups and stores service descriptions. request returns a Service
 * from which the caller reads the result. An exception from request only means the local system
 * could not send the request. Broadcast use pairs joinBroadcastGroup with quitBroadcastGroup for
 * the same USL, group and listener.
 */
package appnet.hstp;

import appnet.hstp.exception.ServiceException;

import java.util.Collection;
import java.util.Properties;

public interface ServiceEngine {
    public static final String ENGINE_DEBUG_PROPERTY = "appnet.hstp.engine.debug";

    public void stop();

    public boolean isStopped();


    /**
     * 请求服务。注意本函数引发异常表明本地服务系统出现错误导致请求无法发出，
     * 具体的服务调用错误会通过 {@link Service#getErrorCode()} 返回。
     *
     * @param content 可以为 null
     * @param responseHandler 如果为 null 表示同步模式
     */
    public Service request(USL usl, ServiceHeaders serviceHeaders, byte[] content,
                           Object attachment, ServiceResponseHandler responseHandler) throws ServiceException;

    public Properties getProperties();

    public Object getProperty(String name);



    public void addServiceRegisterListener(ServiceRegisterListener serviceRegisterListener);

    public boolean removeServiceRegisterListener(ServiceRegisterListener serviceRegisterListener);

    // 唯一标识，一个 serviceNet 内唯一即可
    public String getEngineId();
    /**
     * Looks up a handler by its class and returns it typed as that class, so callers need no cast.
     */
    public <T> T getServiceRequestHandler(Class<T> clazz);

    public void setServiceEngineRegisterHandler(ServiceEngineRegisterHandler serviceRegisterHandler);

    // 向服务中的某个分组广播一条消息
    public void broadcast(USL usl, String message);

    /**
     * eventMask is an OR of ServiceBroadcastListener.BROADCAST_* flags that selects which events
     * reach the listener.
     */
    public void joinBroadcastGroup(USL localServiceUsl, String groupName, int eventMask, ServiceBroadcastListener serviceBroadcastListener);

    public void quitBroadcastGroup(USL localServiceUsl, String groupName, ServiceBroadcastListener serviceBroadcastListener);

    public void setServiceDescriptionRequestHandler(ServiceDescriptionRequestHandler serviceDescriptionRequestHandler);

    public ServiceDescriptionRequestHandler getServiceDescriptionRequestHandler();

    public Collection<ServiceDescription> getServiceDescription(final String serviceName, final String servicePath);
    public void setServiceDescription(String serviceName, String servicePath, String description, String requestSchema,
                                      String responseSchema);
}
