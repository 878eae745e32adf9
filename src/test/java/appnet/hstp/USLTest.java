/*
 * Tests USL parsing and normalisation, the path and query editing methods, serialize/deserialize
 * round trips, and the inputs USL.create rejects with USLSyntaxException.
 */
package appnet.hstp;

import appnet.hstp.exception.USLSyntaxException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class USLTest {
    @Test
    void parsesAllParts() throws Exception {
        // Worked case: the domain is lowercased, "/a/b/../c" collapses to "/a/c", and the port is
        // kept as the string endpoint "7".
        USL usl = USL.create("hstp://echo@Example.COM:7/a/b/../c?x=1&y=2");
        assertEquals("hstp", usl.getProtocol());
        assertEquals("echo", usl.getServiceName());
        assertEquals("example.com", usl.getDomainName());
        assertEquals("echo@example.com", usl.getServiceAddress());
        assertEquals("7", usl.getEndpoint());
        assertEquals("/a/c", usl.getPath());
        assertEquals("1", usl.getParameter("x"));
        assertEquals("2", usl.getParameter("y"));
        assertNull(usl.getParameter("z"));
        // A parameter is split at its first '=' only, so k=a=b gives "a=b", and "e=" gives an
        // empty string, not null.
        USL pairs = USL.create("echo@demo/p?k=a=b&e=");
        assertEquals("a=b", pairs.getParameter("k"));
        assertEquals("", pairs.getParameter("e"));
        assertEquals("hstp://echo@example.com:7/a/c?x=1&y=2", usl.toString());

        // With no scheme the protocol defaults to hstp, an empty path becomes "/", and an absent
        // query is null.
        USL bare = USL.create("echo@demo");
        assertEquals("hstp", bare.getProtocol());
        assertEquals("/", bare.getPath());
        assertNull(bare.getQuery());

        // With no '@' the service name is empty, not null, and toString leaves out the '@' so the
        // text parses back the same.
        USL noService = USL.create("hstp://Example.COM:7/p");
        assertEquals("", noService.getServiceName());
        assertEquals("example.com", noService.getDomainName());
        assertEquals("7", noService.getEndpoint());
        assertEquals("hstp://example.com:7/p", USL.create(noService.toString()).toString());
    }

    @Test
    void changesPathAndQuery() throws Exception {
        USL usl = USL.create("echo@demo/api?a=1");
        // The edit methods return new USLs: appendPath below still starts from "/api", and both
        // methods add a leading slash and collapse doubled slashes.
        assertEquals("/x/y", usl.setPath("x//y").getPath());
        assertEquals("/api/x/y", usl.appendPath("//x/y").getPath());
        // A leading '?' is dropped and the new pair is joined with '&'.
        USL more = usl.appendQuery("?b=2");
        assertEquals("a=1&b=2", more.getQuery());
        assertEquals("2", more.getParameter("b"));
        // A blank query counts as no query.
        assertNull(usl.setQuery(" ").getQuery());
        assertTrue(usl.equalsIgnoreQuery(more));
        // A differing endpoint breaks equality even when the query is ignored.
        assertFalse(usl.equalsIgnoreQuery(USL.create("echo@demo:7/api")));
    }

    @Test
    void serializeRoundTrip() throws Exception {
        // The second case has an empty service name before the '@'.
        for (String s : new String[]{"hstp://echo@example.com:7/a/c?x=1", "hstp://@example.com/p"}) {
            USL usl = USL.create(s);
            USL back = USL.deserialize(usl.serialize());
            assertEquals(usl.toString(), back.toString());
            assertEquals(usl.getServiceName(), back.getServiceName());
            assertEquals(usl.getEndpoint(), back.getEndpoint());
        }
    }

    @Test
    void rejectsBadSyntax() {
        // Rejected in turn: two '@' signs, an empty domain, and a path segment starting with '.'.
        assertThrows(USLSyntaxException.class, () -> USL.create("hstp://a@b@example.com/p"));
        assertThrows(USLSyntaxException.class, () -> USL.create("hstp://echo@/p"));
        assertThrows(USLSyntaxException.class, () -> USL.create("echo@demo/.hidden"));
    }
}
