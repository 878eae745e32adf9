package appnet.hstp;

import appnet.hstp.exception.USLSyntaxException;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <b>USL</b>, Unify or Universal Service Locator, is an abstract way to
 * instance a service. The syntax</p>
 * 
 * <pre>
* usl = &lt;protocol&gt;://[&lt;service&gt;@]&lt;provider&gt;[&lt;endpoint&gt;][&lt;path&gt;][?&lt;query&gt;]
 * </pre>
 * 
 * <p>
 * as specifications:
 * <ul>
 * <li><b>protocol: </b>usl supports different protocols, as <i>hstp</i>,
 * <i>http</i>, <i>whois</i> and others. Only <i>hstp</i> is implemented by
 * unify, per default. All plugin clients will broadcast an entry url in
 * format protocol[s]://[entry]@service.provider.com:endpoint, specifying:</li>
 * <ul>
 * <li>service: Has the service entry point from the caller. There should have
 * running together with additional processes. Its function will defined by the
 * plugin.</li>
 * <li>service: Indicate target on which extends must have invoked, that will
 * perform some method.</li>
 * <li>provider: Associate to the DNS address, like www.google.com. It is
 * required, the others is optional</li>
 * <li>endpoint: Is the connection or relative port of DNS. This is possible
 * to leave empty this parameter</li>
 * <li>path: Is the resource location in the remote provider. Will be associated
 * to the current formatting of the remote plugin. If the plugin require the
 * suffix, it must be finished with '/' terminators (like a blank). This
 * parameter is optional and if is not start with a slash '/', unify will
 * understand its and will automatic append</li>
 * <li>query: Is a special parameter. The query is the key construct, to
 * associate for instance information's which identify the client to the remote
 * service. The query extract behind '?' a specific map of data.</li>
 * </ul>
 * <li><b>any exampled url is valid:</b></li>
 * <ul>
 * <li>hstp://service@www.google.com:endpoint</li>
 * <li>hstp://service@www.google.com:/path</li>
 * <li>hstp://service@www.google.com:endpoint/path?param1=one&param2=two</li>
 * <li>but also urls without schema</li>
 * <li>service@www.google.com:endpoint/path?param1=one&param2=two</li>
 * <ul>
 * </ul>
 */
public final class USL
{
    /**
     * Is the default <code>USL</code> schema property. This is the system
     * property "<i>appnet.hstp.usl.schema</i>", this value can be used on
     * construction change to other default schema, replacing the default value
     * <i>hstp</i>
     */
    public static final String DEFAULT_HSTP_SCHEMA_PROPERTY = "appnet.hstp.usl.schema";
    
    /**
     * Is the HSTP schema used by default. It is stored in the system property
     * {@link USL#DEFAULT_HSTP_SCHEMA_PROPERTY} using the "hstp" by default
     */
    public static final String DEFAULT_SCHEMA = System.getProperty(DEFAULT_HSTP_SCHEMA_PROPERTY, "hstp");
    
    
    private static final int PROTOCOL_POS = 0;
    private static final int SERVICE_POS = 1;
    /**
     * Constructor calls are given the fields in this positional order.
     */
    private static final int PROVIDER_POS = 2;
    private static final int ENDPOINT_POS = 3;
    private static final int PATH_POS = 4;
    private static final int QUERY_POS = 5;
    private final String _protocol;
    private final String _service;
    private final String _domain;
    private final String _endpoint;
    private final String _path;
    private final String _query;
    private final Map<String, String> parameters;
    
    /**
     * Create a new USL using provider and service. This option always use
     * the default schema as protocol
     * 
     * @param service is the invoked service tag
     * @param provider is the top domain or IP of destination
     */
    public USL(String service, String provider)
    {
	this(DEFAULT_SCHEMA, service, provider, null, null, null);
    }

    /**
     * Create a new USL using provider and service. This option always use
     * the default schema as protocol. Use setQuery to set a new query
     * 
     * @param service is the invoked service tag
     * @param provider is the top domain or IP of destination
     * @param path is the resource name for access at remote service
     */
    public USL(String service, String provider, String path)
    {
	this(DEFAULT_SCHEMA, service, provider, null, path, null);
    }
    
    /**
     * Create a new USL using provider, service and a query. This option
     * always use the default schema as protocol. Use setQuery to set a new
     * query
     * 
     * @param service is the invoked service tag
     * @param provider is the top domain or IP of destination
     * @param path is the resource name for access at remote service
     * @param query is the parameters added to resource name
     */
    public USL(String service, String provider, String path, String query)
    {
	this(DEFAULT_SCHEMA, service, provider, null, path, query);
    }

    /**
     * Create a new USL using provider, service, the endpoint and a query.
     * This option always use the default schema as protocol. Use setQuery to
     * set a new query
     * 
     * @param service is the invoked service tag
     * @param provider is the top domain or IP of destination
     * @param endpoint is the remote service port
     * @param path is the resource name for access at remote service
     * @param query is the parameters added to resource name
     */
    public USL(String service, String provider, String endpoint, String path, String query)
    {
	this(DEFAULT_SCHEMA, service, provider, endpoint, path, query);
    }
    
    /**
     * Create a new USL using all properties
     * 
     * @param protocol is the protocol like hstp, https, http and others
     * @param service is the invoked service tag
     * @param provider is the top domain or IP of destination
     * @param endpoint is the remote service port
     * @param path is the resource name for access at remote service
     * @param query is the parameters added to resource name
     */
    public USL(String protocol, String service, String provider, String endpoint, String path, String query)
    {
	// Protocol and provider are lowercased and the service is only trimmed. A null protocol,
	// service or provider throws a NullPointerException from trim().
	this._protocol = protocol.trim().toLowerCase();
	this._service = service.trim();
	this._domain = provider.trim().toLowerCase();
	if (this._domain.isEmpty())
	{
	    throw new IllegalArgumentException("provider is empty");
	}
	// A null or blank endpoint is stored as null, so toString and equalsIgnoreQuery can treat the
	// endpoint as absent.
	this._endpoint = ((endpoint == null) || ((endpoint = endpoint.trim()).isEmpty())) ? null : endpoint;
	if (path == null)
	{
	    path = "/";
	}
	else
	{
	    path = path.trim();
	}
	// After this, _path is never null and always starts with '/'.
	this._path = path.startsWith("/") ? path : "/" + path;
	if (query != null)
	{
	    query = query.trim();
	    // A blank query counts as no query.
	    if (query.isEmpty())
	    {
		query = null;
	    }
	}
	this._query = query;
	Map<String, String> map = null;
	if (query != null)
	{
	    String[] split = query.split("&");
	    map = new HashMap<String, String>();
	    for (String s : split)
	    {
		// Only the first '=' splits a pair, so "a=b=c" maps a to "b=c". Pairs with no '=' are left
		// out, and for a repeated key the last value wins.
		String[] split2 = s.split("=", 2);
		if (split2.length == 2)
		{
		    try
		    {
			map.put(URLDecoder.decode(split2[0], "UTF-8"), URLDecoder.decode(split2[1], "UTF-8"));
		    } 
		    catch (Exception e)
		    {
		    }
		}
	    }
	    // With no usable pairs, parameters stays null and getParameter returns null for every
	    // name.
	    if(map.isEmpty()) 
	    {
		map = null;
	    }
	}
	this.parameters = map;
    }
    private static final Pattern pattern = Pattern.compile("^[a-zA-Z]+\\s*:\\s*[a-zA-Z]+$");
    public String getProtocol()
    {
	return _protocol;
    }
    
    public String getServiceName()
    {
	return _service;
    }

    public String getDomainName()
    {
	return _domain;
    }

    public String getServiceAddress()
    {
	return _service + "@" + _domain;
    }

    public String getEndpoint()
    {
	return _endpoint;
    }

    public String getPath()
    {
	return _path;
    }

    /**
     * Set the path. Note '//' duplications are replaces by '/'
     * 
     * @param path is the new path for USL
     * 
     * @return a new USL with the changed path
     */
    public USL setPath(String path)
    {
	// Every "//" is collapsed before the leading '/' is added. Example: "a//b" becomes "/a/b".
	while(path.contains("//"))
	{
		path = path.replace("//", "/");
	}
	if(!path.startsWith("/"))path="/"+path;
	return new USL(_protocol, _service, _domain, _endpoint, path, _query);
    }

    public USL appendPath(String path)
    {
	while(path.contains("//"))
	{
		path = path.replace("//", "/");
	}
	// Exactly one '/' joins the parts. Example: "/a" plus "/b" gives "/a/b".
	if(path.startsWith("/"))path = path.substring(1);
	path = this._path.endsWith("/") ? this._path+path : this._path+"/"+path;
	return new USL(_protocol, this._service, this._domain, this._endpoint, path, this._query);
    }

    public USL setQuery(String query)
    {
	return new USL(_protocol, this._service, this._domain, this._endpoint, this._path, query);
    }

    public USL appendQuery(String query)
    {
	// Leading '&' and '?' are stripped, so the joined query never contains "&&" at the seam.
	while(query.startsWith("&") || query.startsWith("?"))
	{
	    query = query.substring(1);
	}
	query = this._query != null ? this._query+"&"+query : query;
	return new USL(_protocol, this._service, this._domain, this._endpoint, this._path, query);
    }

    public String getQuery()
    {
	return _query;
    }

    public String getParameter(String parameter)
    {
	if(parameters != null)
	{
	    return parameters.get(parameter);
	}
	else
	{
	    return null;
	}
    }
    
    /**
     * Compares case-insensitively and ignores the query and its parameters.
     */
    public boolean equalsIgnoreQuery(USL other)
    {
        return _protocol.equalsIgnoreCase(other._protocol) &&
                        _service.equalsIgnoreCase(other._service) &&
                        _domain.equalsIgnoreCase(other._domain) &&
                        (_endpoint == null ? other._endpoint == null : _endpoint.equalsIgnoreCase(other._endpoint)) &&
                        (_path == null ? other._path == null : _path.equalsIgnoreCase(other._path));
    }
    
    /**
     * Create a new client for this address.
     * 
     * @return the service client
     */
    public ServiceClient createServiceClient()
    {
	return new ServiceClient(this);
    }
    
    @Override
    public String toString()
    {
	// An empty service is left out, together with its '@'.
	return _protocol + "://" + (_service.isEmpty() ? "":_service + '@') + _domain + (_endpoint == null ? "" : ':' + _endpoint) + _path + (_query != null ? '?' + _query : "");
    }
    
    /**
     * Serialize this object on self bytes array
     * 
     * @return the bytes array represents this object
     */
    public byte[] serialize()
    {
	// Fields are written in the order protocol, service, domain, endpoint, path, query.
	// deserialize depends on this order.
	USLSerializer serial = new USLSerializer(100);
	serial.write(_protocol.getBytes());
	serial.write(_service.getBytes());
	serial.write(_domain.getBytes());
	serial.write(_endpoint == null ? null : _endpoint.getBytes());
	serial.write(_path.getBytes());
	serial.write(_query == null ? null : _query.getBytes());
	return serial.toArrayBytes();
    }
    
    /**
     * Create a new service client instance from USL
     * 
     * @param usl is the USL format identifier
     * 
     * @return the service client
     * 
     * @throws USLSyntaxException 
     */
    public static ServiceClient createServiceClient(String usl) throws USLSyntaxException
    {
    	return USL.create(usl).createServiceClient();
    }
    
    /**
     * Deserialize the USL object from self bytes stored
     * 
     * @param data is the serialized USL object
     * 
     * @return is the new USL instance
     */
    public static USL deserialize(byte[] data)
    {
        int off = 0;
        int pos = 0;
        int len = 0;
        int index = 0;
	String protocol=null, 
			provider=null, 
			service=null,
			endpoint=null, 
			path=null, 
			query=null;
    	// Example: a header of 0x2E means type 14 (array) with 2 length bytes following.
    	byte len_tl = data[off];
    	pos = ((len_tl >> 4) & 0xF);
    	off++;
    	len = toInt(data, off, pos);
    	off+=pos;
    	int base = off;
    	// Walks the payload until len bytes are used up; each entry, including null entries,
    	// advances index by one.
    	while((off-base) < len)
    	{
    		byte type = (byte)(data[off] & 0xF); 
    		pos = ((data[off] >> 4) & 0xF);
    		switch(type)
    		{
    		// A null entry is only its header byte and leaves the matching field null.
    		case USLSerializer.ARGUMENT_NULL: off++; break;
    		case USLSerializer.ARGUMENT_STR: 
    			off ++;
    			int dl = toInt(data, off, pos);
    			off+=pos;
    			String keystr = new String(data, off, dl);
			// index follows the write order in serialize, so the *_POS constants must stay in step
			// with that order.
			switch(index)
			{
			case PROTOCOL_POS: protocol = keystr; break;
			case SERVICE_POS: service = keystr; break;
			case PROVIDER_POS: provider = keystr; break;
			case ENDPOINT_POS: endpoint = keystr;
			case PATH_POS: path = keystr; break;
			case QUERY_POS: query = keystr; break;
			}
    			off+= dl;
    			break;
    		}
    		index++;
    	}
    	return new USL(protocol, service, provider, endpoint, path, query);
    }

    /**
     * Create a new USL by parsing the usl source. If no header for protocol
     * is provide the default schema is add automatic.
     * 
     * @param usl is the locate of remore unify service
     * 
     * @return a new USL instance
     * 
     * @throws USLSyntaxException if the usl syntax is not valid.
     */
    public static USL create(String usl) throws USLSyntaxException
    {
        if (usl == null)
        {
            throw new NullPointerException();
        }
        
        // Without "://" the default schema is put in front, so a bare "service@host" still gets an
        // authority to parse.
        if (!usl.contains("://"))
        {
            usl = USL.DEFAULT_SCHEMA + "://" + usl;
        }
    	String original = usl;
        String protocol, service, provider, path, query, endpoint;

        int start = 0, end = usl.length(), limit;

        // Skip leading and trailing whitespace
        while ((start < end) && (usl.charAt(end - 1) <= ' '))
        {
            end--;                          // Skip trailing whitespace
        }
        while ((start < end) && (usl.charAt(start) <= ' '))
        {
            start++;                        // Skip leading whitespace
        }

        // Extract scheme
        protocol = null;
        // The scheme ends at the first ':', but only if no '/' comes before it.
        for (int i = start; i < end; i++)
        {
            int c = usl.charAt(i);
            if ((c == '/') || (c == ':'))
            {
                if (c == ':')
                {
                    protocol = usl.substring(start, i).trim().toLowerCase();
                    start = i + 1;
                }
                break;
            }
        }
        
        if(protocol == null)
        {
            protocol = USL.DEFAULT_SCHEMA;
        }

        // Extract authority
        service = null;
        provider = null;
        endpoint = null;
        path = null;
        query = null;
        if (start < end)
        {
        	// Everything after the first '?' is the query, and the rest of the parse only sees the
        	// text before it.
        	int ind = usl.indexOf('?');
            if ((ind != -1) && (ind < end))
            {
            	query = usl.substring(ind + 1, end);
            	end = ind;
                usl = usl.substring(0, ind);
            }
        }
        
        // Four leading slashes are not read as an authority. provider then stays null and the USL
        // is rejected below.
        boolean isUNCName = (start <= end - 4) 
                    && (usl.charAt(start) == '/')
                    && (usl.charAt(start + 1) == '/') 
                    && (usl.charAt(start + 2) == '/') 
                    && (usl.charAt(start + 3) == '/');
        if (!isUNCName && start <= end - 2 && (usl.charAt(start) == '/') && (usl.charAt(start + 1) == '/'))
        {
        	String authority;
            start += 2;
            // The authority ends at the next '/', or at the end of the text.
            int i = usl.indexOf('/', start);
            if ((i < 0) || (i > end))
            {
                i = usl.indexOf('?', start);
                if ((i < 0) || (i > end))
                {
                    i = end;
                }
            }
            authority = usl.substring(start, i);
            int ind = authority.indexOf('@');
            // With no '@' the service is the empty string, not null.
            if (ind == -1)
            {
            	authority = "@" + authority; // no service part: the service is empty
            	ind = 0;
            }
            // More than one '@' in the authority is rejected.
            if (ind != authority.lastIndexOf('@'))
            {
            	throw new USLSyntaxException(original, "invalid service");
            }
            service = authority.substring(0, ind);
            provider = authority.substring(ind + 1).trim().toLowerCase();
            if (provider.trim().isEmpty())
            {
            	throw new USLSyntaxException(original, "invalid provider");
            }
            // The endpoint is the text after the first ':' of the provider. For "host:" it stays
            // null.
            ind = provider.indexOf(':');
            if (ind >= 0)
            {
                if (provider.length() > ind + 1)
                {
                	endpoint = provider.substring(ind + 1).trim();
                }
                provider = provider.substring(0, ind).trim();
            }
            start = i;
        }
        
        if (provider == null)
        {
        	throw new USLSyntaxException(original, "invalid provider");
        }

        // Extract path
        path = null;
        if (start < end)
        {
        	String ref = usl.substring(start, end).trim();
            if (usl.charAt(start) == '/')
            {
                path = ref;
            }
            else
            {
                path = "/" + ref;
            }
        }
        if(path == null) path = "/";

        // Collapse embedded //
        int i;
        // Repeated until no "//" is left. Example: "/a///b" becomes "/a/b".
        while ((i = path.indexOf("//")) >= 0)
        {
            path = path.substring(0, i) + path.substring(i + 1);
        }

        // Remove embedded /./
        while ((i = path.indexOf("/./")) >= 0)
        {
            path = path.substring(0, i) + path.substring(i + 2);
        }

        // Remove embedded /../ if possible
        i = 0;
        // Removes each "/../" together with the segment before it and restarts the search.
        // Example: "/a/b/../c" becomes "/a/c". A leading "/../" is kept and is then rejected by
        // the "/." check.
        while ((i = path.indexOf("/../", i)) >= 0)
        {
            // Don't remove /../ if already at start
            if (i > 0 && (limit = path.lastIndexOf('/', i - 1)) >= 0 &&
                    (path.indexOf("/../", limit) != 0))
            {
            	path = path.substring(0, limit) + path.substring(i + 3);
                i = 0;
            }
            else
            {
                i = i + 3;
            }
        }
        // Remove trailing .. if possible
        while (path.endsWith("/.."))
        {
            i = path.indexOf("/..");
            if ((limit = path.lastIndexOf('/', i - 1)) >= 0)
            {
            	path = path.substring(0, limit+1);
            }
            else
            {
                break;
            }
        }
        // Remove starting .
        if (path.startsWith("./") && path.length() > 2)
        {
        	path = path.substring(2);
        }

        // Remove trailing .
        if (path.endsWith("/."))
        {
            path = path.substring(0, path.length() - 1);
        }

        // Reject paths still starting with "/."
        if (path.startsWith("/."))
        {
        	throw new USLSyntaxException(original, "invalid path");
        }

        // Finally, we can set the fields of the usl
        return new USL(protocol, service, provider, endpoint, path, query);
    }
    
    /**
     * <p>Helper class used to serialization of objects</p>
     */
    private static class USLSerializer
    {
    	static final byte ARGUMENT_NULL = 0;
    	static final byte ARGUMENT_INT = 1;
    	static final byte ARGUMENT_STR = 7;
    	static final byte ARGUMENT_ARRAY = 14;
    	private byte[] data;
        private int off;

        /**
         * Create reference for new serialization object.
         */
        USLSerializer(int size)
        {
            this.data = new byte[size];
        }

        /**
         * Add data space if the free space is less than the needed size
         * @param vl is the needed size
         */
        private void grow(int vl)
        {
            int dl = data.length;
            if((dl-off)<vl)
            {
                // Grows by three times the request rather than to the exact size, so repeated
                // writes reallocate less often.
                byte[] newData = new byte[dl+(vl*3)];
                System.arraycopy(data,0,newData,0,data.length);
                data = newData;
            }
        }

        void writeNull()
        {
            grow(1);
            data[off++] = ARGUMENT_NULL;
        }

        /**
         * Write the integer argument
         * @param value is the integer value
         */
        void write(int value)
        {
            grow(5);
            // Length bytes go after the header slot, so the header is written second, once the
            // byte count is known.
            int len = toBytes(value, data, off + 1);
            data[off] = (byte) (ARGUMENT_INT | (len << 4));
            this.off = this.off + 1 + len;
        }

        /**
         * Write the byte array argument 
         * @param value are the arguments as bytes
         */
        void write(byte[] value)
        {
            if(value == null)
            {
                writeNull();
                return;
            }
            int l = value.length;
            // Reserves 1 header byte, up to 4 length bytes and the payload. Example: a 5 byte
            // value gets the header 0x17 (type 7, 1 length byte), then 0x05, then the 5 bytes.
            grow(5+l);
            int len = toBytes(l, data, off + 1);
            data[this.off] = (byte) (ARGUMENT_STR | (len << 4));
            this.off = this.off + 1 + len;
            System.arraycopy(value, 0, this.data, off, l);
            this.off+=l;
        }

        /**
         * @return the bytes array target
         */
        byte[] toArrayBytes()
        {
            // Picks the fewest bytes that can hold off. Example: off = 300 needs 2 bytes, giving
            // the header 0x2E followed by 0x2C, 0x01.
            int l = 1;
            if (off > 16777215)
            {
                l = 4;
            }
            else if (off > 65535)
            {
                l = 3;
            }
            else if (off > 255)
            {
                l = 2;
            }
            byte[] newData = new byte[off+l+1];
            newData[0] = (byte) (ARGUMENT_ARRAY | (l << 4));
            toBytes(off, newData, 1, l);
            System.arraycopy(data, 0, newData, l + 1, off);
            return newData;
        }
    }

    /**
     * Writes all four bytes of the value (low byte first) and returns how
     * many of them are significant
     */
    private static byte toBytes(int i, byte[] bytes, int offset)
    {
        byte b3 = (byte) (i >> 24);
        byte b2 = (byte) (i >> 16);
        byte b1 = (byte) (i >> 8);
        // All four bytes are always written, so the caller must reserve four bytes even when fewer
        // are significant. The unused ones are overwritten by the next write.
        bytes[offset + 3] = b3;
        bytes[offset + 2] = b2;
        bytes[offset + 1] = b1;
        bytes[offset] = (byte) (i);
        if (b3 != 0)
        {
            return 4;
        }
        if (b2 != 0)
        {
            return 3;
        }
        if (b1 != 0)
        {
            return 2;
        }
        return 1;
    }

    private static void toBytes(int i, byte[] bytes, int offset, int len)
    {
        switch(len)
        {
        case 1:
            bytes[offset] = (byte) (i);
            return;
        case 2:
            bytes[offset + 1] = (byte) (i >> 8);
            bytes[offset] = (byte) (i);
            return;
        case 3:
            bytes[offset + 2] = (byte) (i >> 16);
            bytes[offset + 1] = (byte) (i >> 8);
            bytes[offset] = (byte) (i);
            return;
        case 4:
            bytes[offset + 3] = (byte) (i >> 24);
            bytes[offset + 2] = (byte) (i >> 16);
            bytes[offset + 1] = (byte) (i >> 8);
            bytes[offset] = (byte) (i);
            return;
        }
    }

    private static int toInt(byte[] b, int offset, int len)
    {
        int i = 0;
        switch(len)
        {
        // The cases fall through on purpose, so each larger len also reads the lower bytes. The
        // top byte needs no mask because its sign bits are shifted out.
        case 4:
             i = b[offset+3] << 24;
        case 3:
        	i|=(b[offset+2] & 0xFF) << 16;
        case 2:
            i|=(b[offset+1] & 0xFF) << 8;
        }
        i|=b[offset] & 0xFF;
        return i;
    }
}
