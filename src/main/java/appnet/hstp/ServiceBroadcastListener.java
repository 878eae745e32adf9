/*
 * Callback for broadcast-group traffic. The BROADCAST_* values are distinct powers of two, so they
 * can be OR-ed into the eventMask given to ServiceEngine.joinBroadcastGroup.
 */
package appnet.hstp;

public interface ServiceBroadcastListener {
    /**
     * AUDIENCES_* scopes: 0 means local only, 1, 2 and 4 are separate bits, and -1 has every bit
     * set.
     */
    public static final int AUDIENCES_LOCAL_ONLY  = 0;
    public static final int AUDIENCES_LOCAL = 1;
    public static final int AUDIENCES_PEERS = 2;
    public static final int AUDIENCES_GLOBAL = 4;
    public static final int AUDIENCES_ALL = -1;

    // 是否收到了有人加入组的通知
    public static final int BROADCAST_GROUP_JOIN = 1;

    // 组内收到广播消息通知掩码。
    public static final int BROADCAST_GROUP_MESSAGE_RECEIVED = 2;

    // 发送广播消息是否成功
    public static final int BROADCAST_GROUP_MESSAGE_SENT = 4;

    // 是否收到单播消息
    public static final int BROADCAST_SINGLE_MESSAGE_RECEIVED = 8;

    // 发送单播消息是否成功
    public static final int BROADCAST_SINGLE_MESSAGE_SENT = 16;

    public void onServiceBroadcastEvent(int event, USL usl, String groupName, String message);
}
