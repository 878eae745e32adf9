/*
 * Test service that records registration callbacks and after-hook outcomes in static lists. It
 * admits requests only when the token header is "ok", and it authenticates the admin path by user
 * and role count.
 */
package appnet.hstp.engine.testservice;

import appnet.hstp.ServiceEngineAccessControl;
import appnet.hstp.ServiceRequestMethodDescription;
import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceRegister;
import appnet.hstp.annotation.ServiceRequestAfter;
import appnet.hstp.annotation.ServiceRequestAuthentication;
import appnet.hstp.annotation.ServiceRequestBefore;
import appnet.hstp.annotation.ServiceRequestException;
import appnet.hstp.annotation.ServiceRequestHeader;
import appnet.hstp.annotation.ServiceRequestMapping;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@ServiceName(name = "guard")
public class GuardService {
    public static final List<String> AFTER = new CopyOnWriteArrayList<>();
    public static final List<String> REGISTERED = new CopyOnWriteArrayList<>();

    @ServiceRegister(address = "guard@appnet.hstp.engine.testservice")
    public void registered(String name, String domain, String path, boolean registered) {
        // Domain and path join without a separator, e.g. guard, d, /p, true gives "guard@d/p
        // true".
        REGISTERED.add(name + "@" + domain + path + " " + registered);
    }

    @ServiceRequestBefore
    public boolean check(@ServiceRequestHeader("token") String token) {
        // Calling equals on the literal makes a missing (null) token return false rather than
        // throw.
        return "ok".equals(token);
    }

    @ServiceRequestAfter
    public void after(@ServiceRequestException Throwable thrown, ServiceRequestMethodDescription description) {
        // Entries look like "throwing:not today", or "open:null" when nothing was thrown.
        AFTER.add(description.getMethod().getName() + ":" + (thrown == null ? null : thrown.getMessage()));
    }

    @ServiceRequestMapping(path = "/open")
    public String open() {
        return "open";
    }

    @ServiceRequestMapping(path = "/throws")
    public String throwing() {
        throw new UnsupportedOperationException("not today");
    }

    @ServiceRequestMapping(path = "/admin", before = "none", after = "none")
    @ServiceRequestAuthentication(value = "admin", role = {1, 2})
    public String admin() {
        return "admin";
    }

    @ServiceRequestAuthentication("admin")
    public void authenticate(@ServiceRequestAuthentication int[] roles, @ServiceRequestHeader("user") String user,
                             ServiceEngineAccessControl accessControl) {
        // Denies unless the user header is exactly "root" and exactly two roles arrive; a null
        // user is denied.
        if (!"root".equals(user) || roles.length != 2) {
            accessControl.deny();
        }
    }
}
