/*
 * Holds a routing policy as an int of bit flags and converts it to and from text. Each constant is
 * a distinct single bit, so flags combine with | and are tested with &. The default is LOCAL_FIRST
 * | REMOTE_ENABLE | ROUTER_RESOLVE = 1 + 32 + 64 = 97. parse turns text into bits, and the setters
 * and loadPolicy decide whether those bits replace or extend the current policy. toString turns
 * bits back into text that parse accepts.
 */
package appnet.hstp;

import java.util.StringJoiner;

public class ServiceSelectionPolicy {
    public static final int LOCAL_FIRST = 1;
    public static final int LOCAL_DOMAIN_MATCH = 1 << 1;
    public static final int LOCAL_SERVICE_MATCH = 1 << 2;
    public static final int LOCAL_ONLY = 1 << 3;
    public static final int REMOTE_ONLY = 1 << 4;
    public static final int REMOTE_ENABLE = 1 << 5;
    public static final int ROUTER_RESOLVE = 1 << 6;
    public static final int PEER_RESOLVE = 1 << 7;

    private int policy = LOCAL_FIRST | REMOTE_ENABLE | ROUTER_RESOLVE;

    /**
     * Names are split on "|", lower-cased, and stripped of "-", "_", "." and spaces. Unknown names
     * are skipped, and null or blank text gives 0. For example, "Local-First | remote_only" yields
     * "localfirst" and "remoteonly", so the result is 1 | 16 = 17.
     */
    public static int parse(String serviceRoutePolicy) {
        int policy = 0;
        if (serviceRoutePolicy == null || serviceRoutePolicy.trim().isEmpty()) {
            return policy;
        }

        String[] split = serviceRoutePolicy.trim().toLowerCase().split("\\|");
        for (String s : split) {
            s = s.replace("-", "").replace("_", "").replace(".", "").replace(" ", "");
            switch (s) {
                case "localfirst": {
                    policy |= LOCAL_FIRST;
                    break;
                }
                case "localdomainmatch": {
                    policy |= LOCAL_DOMAIN_MATCH;
                    break;
                }
                case "localservicematch": {
                    policy |= LOCAL_SERVICE_MATCH;
                    break;
                }
                case "localonly": {
                    policy |= LOCAL_ONLY;
                    break;
                }
                case "remoteenable": {
                    policy |= REMOTE_ENABLE;
                    break;
                }
                case "remoteonly": {
                    policy |= REMOTE_ONLY;
                    break;
                }
                case "routerresolve": {
                    policy |= ROUTER_RESOLVE;
                    break;
                }
                case "peerresolve": {
                    policy |= PEER_RESOLVE;
                    break;
                }
            }
        }
        return policy;
    }

    public void addPolicy(String serviceRoutePolicy) {
        policy |= parse(serviceRoutePolicy);
    }

    public int getPolicy() {
        return policy;
    }

    /**
     * Replaces the whole policy. Null or blank text clears every flag to 0, unlike loadPolicy,
     * which leaves the policy alone for such input.
     */
    public void setPolicy(String serviceRoutePolicy) {
        policy = parse(serviceRoutePolicy);
    }

    /**
     * A leading "|" means merge: "|peerResolve" on the default 97 gives 97 | 128 = 225. Without it
     * the text replaces the policy. The empty token before the leading "|" matches no name, so it
     * adds nothing.
     */
    public void loadPolicy(String serviceRoutePolicy) {
        if (serviceRoutePolicy == null || (serviceRoutePolicy = serviceRoutePolicy.trim()).isEmpty()) {
            return;
        }
        if (serviceRoutePolicy.startsWith("|")) {
            addPolicy(serviceRoutePolicy);
        }else {
            setPolicy(serviceRoutePolicy);
        }
    }

    /**
     * Takes any int unchecked; a negative value makes toString return null.
     */
    public void setPolicy(int policy) {
        this.policy = policy;
    }

    /**
     * Each test masks one flag; since every constant is a single bit, the result is true exactly
     * when that bit is set.
     */
    public boolean localFirst() {
        return (this.policy & LOCAL_FIRST) == LOCAL_FIRST;
    }

    public boolean localDomainMatch() {
        return (this.policy & LOCAL_DOMAIN_MATCH) == LOCAL_DOMAIN_MATCH;
    }

    public boolean localServiceMatch() {
        return (this.policy & LOCAL_SERVICE_MATCH) == LOCAL_SERVICE_MATCH;
    }

    public boolean localOnly() {
        return (this.policy & LOCAL_ONLY) == LOCAL_ONLY;
    }

    public boolean remoteOnly() {
        return (this.policy & REMOTE_ONLY) == REMOTE_ONLY;
    }

    public boolean remoteEnable() {
        return (this.policy & REMOTE_ENABLE) == REMOTE_ENABLE;
    }

    public boolean routerResolve() {
        return (this.policy & ROUTER_RESOLVE) == ROUTER_RESOLVE;
    }

    public boolean peerResolve() {
        return (this.policy & PEER_RESOLVE) == PEER_RESOLVE;
    }

    @Override
    public String toString() {
        return toString(this.policy);
    }

    /**
     * Negative gives null and 0 gives an empty string. Otherwise names are joined by " | " in a
     * fixed order that lists remoteEnable before remoteOnly, and bits above PEER_RESOLVE are
     * ignored. For example, 97 gives "localFirst | remoteEnable | routerResolve", which parse maps
     * back to 97 because it drops spaces and case.
     */
    public static String toString(int policy) {
        if (policy < 0) {
            return null;
        }
        if (policy == 0) {
            return "";
        }

        StringJoiner joiner = new StringJoiner(" | ");
        if ((policy & LOCAL_FIRST) == LOCAL_FIRST) {
            joiner.add("localFirst");
        }

        if ((policy & LOCAL_DOMAIN_MATCH) == LOCAL_DOMAIN_MATCH) {
            joiner.add("localDomainMatch");
        }

        if ((policy & LOCAL_SERVICE_MATCH) == LOCAL_SERVICE_MATCH) {
            joiner.add("localServiceMatch");
        }

        if ((policy & LOCAL_ONLY) == LOCAL_ONLY) {
            joiner.add("localOnly");
        }

        if ((policy & REMOTE_ENABLE) == REMOTE_ENABLE) {
            joiner.add("remoteEnable");
        }

        if ((policy & REMOTE_ONLY) == REMOTE_ONLY) {
            joiner.add("remoteOnly");
        }

        if ((policy & ROUTER_RESOLVE) == ROUTER_RESOLVE) {
            joiner.add("routerResolve");
        }

        if ((policy & PEER_RESOLVE) == PEER_RESOLVE) {
            joiner.add("peerResolve");
        }

        return joiner.toString();
    }
}
