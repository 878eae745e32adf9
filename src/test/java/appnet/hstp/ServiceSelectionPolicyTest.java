/*
 * Checks ServiceSelectionPolicy: the default flags, that names ignore case, hyphens and
 * underscores, that unknown names are dropped, and that a leading bar adds to the current policy.
 */
package appnet.hstp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ServiceSelectionPolicyTest {
    @Test
    void parsesAndPrints() {
        ServiceSelectionPolicy policy = new ServiceSelectionPolicy();
        assertEquals("localFirst | remoteEnable | routerResolve", policy.toString());
        policy.loadPolicy(" local-only | Peer_Resolve | unknown ");
        assertTrue(policy.localOnly());
        assertTrue(policy.peerResolve());
        assertFalse(policy.remoteEnable());
        assertEquals("localOnly | peerResolve", policy.toString());
        policy.loadPolicy("| localServiceMatch");
        // Printing follows a fixed flag order, not input order, so the added flag comes first.
        assertEquals("localServiceMatch | localOnly | peerResolve", policy.toString());
        // Blank text parses to 0, and 0 prints as an empty string.
        assertEquals(0, ServiceSelectionPolicy.parse(" "));
        assertEquals("", ServiceSelectionPolicy.toString(0));
    }
}
