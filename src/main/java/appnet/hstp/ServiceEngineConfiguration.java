/*
 * Builds the engine's settings: scanned service packages, service addresses, gateway and host
 * socket addresses with optional per-address SSL options, free-form properties, a selection policy
 * and a discovery flag. The constructor fills the fields from environment variables first. The
 * static load methods then read a JSON-derived map and fill each field only if the environment
 * left it empty or unset, so the environment always takes priority. Before any value is read,
 * every string in the map has $$NAME$$ or $$NAME,default$$ placeholders replaced from the
 * environment, and properties loaded from a file or URL are substituted the same way after
 * loading.
 */
package appnet.hstp;

import appnet.hstp.exception.ServiceEngineException;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceEngineConfiguration {
	/**
	 * Environment variable names; the constructor reads the scan, address, gateway, host,
	 * selection policy, discovery and properties variables, and splits the list-valued ones on
	 * commas.
	 */
	public final static String ENGINE_CONFIG_ENV = "APPNET_HSTP_ENGINE_CFG";
	public final static String SERVICE_SCAN_ENV = "APPNET_HSTP_ENGINE_SERVICE_SCAN";
	public final static String SERVICE_ADDRESSES_ENV = "APPNET_HSTP_ENGINE_SERVICE_ADDRESSES";
	public final static String SERVICE_GATEWAYS_ENV = "APPNET_HSTP_ENGINE_SERVICE_GATEWAYS";
	public final static String SERVICE_HOSTS_ENV = "APPNET_HSTP_ENGINE_SERVICE_HOSTS";
	public final static String SERVICE_SELECTION_POLICY_ENV = "APPNET_HSTP_ENGINE_SERVICE_SELECTION_POLICY";
	public final static String SERVICE_PROPERTIES_ENV = "APPNET_HSTP_ENGINE_SERVICE_PROPERTIES";
	public final static String SERVICE_DISCOVERY_ENV = "APPNET_HSTP_ENGINE_SERVICE_DISCOVERY";

	public final static String CONFIG_FILE = "appnet-hstp-engine.json";
	public final static String CONFIG_PROPERTY_KEY = "appnet.hstp.engine.cfg";

	/**
	 * Keys read from the source map; several fields accept alias keys
	 * (serviceScans/servicePackages, serviceAddresses/serviceRoutes,
	 * serviceGateways/gateways/servicePeers, serviceHosts/hosts), and the lists under all aliases
	 * are merged into one set, so duplicates collapse.
	 */
	public final static String FIELD_SERVICE_SCANS = "serviceScans";
	public final static String FIELD_PACKAGES = "servicePackages";
	public final static String FIELD_ROUTE_POLICY = "serviceRoutePolicy";
	public final static String FIELD_SERVICE_SELECTION_POLICY = "serviceSelectionPolicy";
	private final static String FIELD_ROUTES = "serviceRoutes";
	public final static String FIELD_SERVICE_ADDRESSES = "serviceAddresses";
	public final static String FIELD_PEERS = "servicePeers";
	private final static String FIELD_GATEWAYS = "gateways";
	public final static String FIELD_SERVICE_GATEWAYS = "serviceGateways";
	private final static String FIELD_HOSTS = "hosts";
	public final static String FIELD_SERVICE_HOSTS = "serviceHosts";

	private final static String FIELD_PROPERTIES = "properties";
	public final static String FIELD_SERVICE_PROPERTIES = "serviceProperties";
	public final static String FIELD_SERVICE_DISCOVERY = "serviceDiscovery";

	/**
	 * Relative properties paths in the map resolve against the working directory "./".
	 */
	public static ServiceEngineConfiguration load(Map<String, Object> source) throws Exception {
		return load(new File("./"), source);
	}

	/**
	 * A null list means the alias key was absent, and it adds nothing.
	 */
	private static void addToHashSet(HashSet<String> target, List<String> source) {
		if (source != null) {
			target.addAll(source);
		}
	}

	public static URL toURL(String path) throws Exception {
		URL url = null;
		if (path.startsWith("classpath:")) {
			Class<?> aClass = null;
			int p = path.indexOf("/");
			// The text between "classpath:" and the first slash names a class to resolve against,
			// e.g. "classpath:com.acme.Foo/cfg.json" loads "cfg.json" relative to com.acme.Foo;
			// with no slash, or a slash right after the colon, this class is used, so
			// "classpath:/cfg.json" asks for the absolute resource "/cfg.json".
			if (p > "classpath:".length()) {
				String className = path.substring(path.indexOf(":") + 1, p);
				System.out.println(className);

				aClass = Class.forName(className);
			} else {
				aClass = ServiceEngineConfiguration.class;
			}
			url = aClass.getResource(path.substring(p > "classpath:".length() ? p + 1 : "classpath:".length()));
		} else if (path.startsWith("jar:file:") || path.startsWith("file:/") || path.startsWith("jrt:/")
				|| path.startsWith("http://") || path.startsWith("https://")) {
			url = new URL(path);
		}
		return url;
	}

	/**
	 * location is the directory that relative properties file paths are resolved against.
	 */
	private static ServiceEngineConfiguration load(File location, Map<String, Object> source) throws Exception {
		Map<String, String> environment = System.getenv();
		// Substitution runs over the whole map first, so placeholders inside list entries and
		// nested values are resolved before parsing; a placeholder with no variable and no default
		// throws IllegalArgumentException here.
		source = replaceEnvironmentVariables(source, environment);
		ServiceEngineConfiguration conf = new ServiceEngineConfiguration();
		// When the scan variable already produced entries, the map's scan lists are ignored rather
		// than merged.
		if (conf.serviceScans.isEmpty()) {
			HashSet<String> servicePackages = new HashSet<>();
			addToHashSet(servicePackages, (List<String>) source.get(FIELD_SERVICE_SCANS));
			addToHashSet(servicePackages, (List<String>) source.get(FIELD_PACKAGES));
			conf.addServicePackages(servicePackages);
		}
		if (conf.serviceAddresses.isEmpty()) {
			HashSet<String> serviceAddresses = new HashSet<>();
			addToHashSet(serviceAddresses, (List<String>) source.get(FIELD_SERVICE_ADDRESSES));
			addToHashSet(serviceAddresses, (List<String>) source.get(FIELD_ROUTES));
			conf.serviceAddresses.addAll(serviceAddresses);
		}
		if (conf.gateways.isEmpty()) {
			HashSet<String> gateways = new HashSet<>();
			addToHashSet(gateways, (List<String>) source.get(FIELD_SERVICE_GATEWAYS));
			addToHashSet(gateways, (List<String>) source.get(FIELD_GATEWAYS));
			addToHashSet(gateways, (List<String>) source.get(FIELD_PEERS));
			InetSocketAddress addr;
			for (String peer : gateways) {
				if (peer.startsWith("ssl://")) {
					URI uri = URI.create(peer);
					int port = uri.getPort();
					addr = new InetSocketAddress(uri.getHost(), port < 0 ? 53100 : port);
					Map<String, String> sslConfig = parseQuery(uri.getQuery());
					conf.sslGateways.put(addr, sslConfig);
				} else {
					// Plain entries must be host:port; a missing port throws
					// ArrayIndexOutOfBoundsException and a non-numeric one NumberFormatException.
					String[] ss = peer.split(":");
					addr = new InetSocketAddress(ss[0], Integer.parseInt(ss[1]));
				}
				conf.gateways.add(addr);
			}
		}

		if (conf.hosts.isEmpty()) {
			HashSet<String> hosts = new HashSet<>();
			addToHashSet(hosts, (List<String>) source.get(FIELD_SERVICE_HOSTS));
			addToHashSet(hosts, (List<String>) source.get(FIELD_HOSTS));

			InetSocketAddress addr;
			for (String host : hosts) {
				if (host.startsWith("ssl://")) {
					URI uri = URI.create(host);
					int port = uri.getPort();
					addr = new InetSocketAddress(uri.getHost(), port < 0 ? 53100 : port);
					Map<String, String> sslConfig = parseQuery(uri.getQuery());
					conf.sslHosts.put(addr, sslConfig);
				} else {
					String[] split = host.split(":");
					addr = split.length == 1 ? new InetSocketAddress(Integer.parseInt(split[0]))
							: new InetSocketAddress(split[0], Integer.parseInt(split[1]));
				}
				conf.hosts.add(addr);
			}
		}

		if (conf.properties.isEmpty()) {
			Object properties = source.get(FIELD_PROPERTIES);
			if (properties != null) {
				Map<String, Object> propsMap = new HashMap<>();
				// A map is copied, a list is stored under "items", and a string is a location to
				// load a JSON map from; a value of any other type leaves the properties empty.
				if (properties instanceof Map<?, ?>) {
					propsMap.putAll((Map<? extends String, ? extends Object>) properties);
				} else if (properties instanceof List) {
					propsMap.put("items", properties);
				} else if ((properties instanceof String)) {
					String path = replaceEnvironmentVariables(properties.toString(), environment);

					try {
						// A recognized URL is read directly; otherwise a path starting with "/" is
						// absolute and any other path is taken relative to location.
						URL url = toURL(path);
						if (url != null) {
							propsMap.putAll(new JSON(url.openStream()).createMap());
						} else {
							if (path.startsWith("/")) {
								propsMap.putAll(new JSON(Files.newInputStream(Paths.get(path))).createMap());
							} else {
								propsMap.putAll(
										new JSON(Files.newInputStream(new File(location, path).toPath())).createMap());
							}
						}
					} catch (Exception e) {
						throw new ServiceEngineException("Cannot load properties " + path, e);
					}
				}

				// The loaded map's own strings get placeholder substitution here, since a file's
				// content was not part of the earlier pass.
				conf.properties.putAll(replaceEnvironmentVariables(propsMap, environment));
			}
		}

		// If the environment set the policy, the constructor has already applied it; otherwise
		// serviceSelectionPolicy wins over the serviceRoutePolicy alias.
		if (System.getenv(SERVICE_SELECTION_POLICY_ENV) == null) {
			String serviceSelectionPolicy = (String) source.get(FIELD_SERVICE_SELECTION_POLICY);
			if (serviceSelectionPolicy == null) {
				serviceSelectionPolicy = (String) source.get(FIELD_ROUTE_POLICY);
			}
			if (serviceSelectionPolicy != null) {
				conf.serviceSelectionPolicy.loadPolicy(serviceSelectionPolicy);
			}
		}
		if (System.getenv(SERVICE_DISCOVERY_ENV) == null) {
			String serviceDiscovery = (String) source.get(FIELD_SERVICE_DISCOVERY);
			if (serviceDiscovery != null) {
				// Only "true" in any letter case enables discovery; any other string, such as
				// "yes", disables it.
				conf.serviceDiscovery = serviceDiscovery.equalsIgnoreCase("true");
			}
		}
		return conf;
	}

	/**
	 * Matches $$NAME$$ or $$NAME,default$$; the name starts with a letter or underscore, and the
	 * default runs to the next "$", so it cannot contain one.
	 */
	private static final Pattern ENV_VAR_PATTERN = Pattern
			.compile("\\$\\$(?<key>[a-zA-Z_][a-zA-Z0-9_]*)(?:,(?<value>[^\\$]*))?\\$\\$");

	public static String replaceEnvironmentVariables(String input) {
		return replaceEnvironmentVariables(input, System.getenv());
	}

	/**
	 * A variable that exists, even with an empty value, wins over the default; defaults are
	 * trimmed and lose one pair of surrounding quotes. e.g. "port=$$PORT, 8080$$" with PORT unset
	 * yields "port=8080". Text outside matches is copied unchanged.
	 */
	public static String replaceEnvironmentVariables(String input, Map<String, String> environment) {
		StringBuffer result = new StringBuffer();
		Matcher matcher = ENV_VAR_PATTERN.matcher(input);

		while (matcher.find()) {
			String key = matcher.group("key");
			String defaultValue = matcher.group("value");
			String replacement = null;

			if (environment.containsKey(key)) {
				replacement = environment.get(key);
			} else if (defaultValue != null) {
				replacement = parseDefaultValue(defaultValue.trim());
			} else if (defaultValue == null) {
				throw new IllegalArgumentException(
						"Environment variable '" + key + "' not found and no default value provided");
			}

			// quoteReplacement keeps "$" and "\" in values literal instead of being read as group
			// references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}

		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Bracketed or bare text is returned as is; one pair of matching double or single quotes is
	 * stripped, e.g. "'a,b'" gives a,b.
	 */
	private static String parseDefaultValue(String value) {
		if ((value.startsWith("{") && value.endsWith("}")) || (value.startsWith("[") && value.endsWith("]"))) {
			return value;
		} else if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) {
			return value.substring(1, value.length() - 1);
		} else {
			return value;
		}
	}

	public static String resolveJson(String jsonInput) {
		return resolveJson(jsonInput, System.getenv());
	}

	/**
	 * Used for raw JSON text where placeholders stand unquoted: environment values that are true,
	 * false, null or numbers are inserted bare, and all others are quoted and escaped. e.g. with
	 * FOO=abc, {"a":$$FOO$$} becomes {"a":"abc"}, and with FOO=42 it becomes {"a":42}.
	 */
	public static String resolveJson(String jsonInput, Map<String, String> environment) {
		StringBuffer result = new StringBuffer();
		Matcher matcher = ENV_VAR_PATTERN.matcher(jsonInput);

		while (matcher.find()) {
			String key = matcher.group("key");
			String defaultValue = matcher.group("value");
			String replacement = null;

			if (environment.containsKey(key)) {
				String envValue = environment.get(key);
				replacement = shouldQuote(envValue) ? escapeJsonString(envValue) : envValue;
			} else if (defaultValue != null) {
				replacement = formatJsonDefault(defaultValue.trim());
			} else {
				throw new IllegalArgumentException(
						"Environment variable '" + key + "' not found and no default value provided");
			}

			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}

		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * A default starting with "{" or "[" that fails JSON validation falls through and is emitted
	 * as a quoted string. Unlike parseDefaultValue, single quotes are not stripped, so 'x' becomes
	 * "'x'".
	 */
	private static String formatJsonDefault(String value) {
		// Check if value is already valid JSON
		if ((value.startsWith("{") && new JSON(value).validateMap())
				|| (value.startsWith("[") && new JSON(value).validateList())) {
			return value;
		}

		// Handle primitives
		if (value.equals("true") || value.equals("false") || value.equals("null")
				|| value.matches("-?\\d+(\\.\\d+)?")) {
			return value;
		}

		// Add quotes for strings
		if (value.startsWith("\"") && value.endsWith("\"")) {
			return escapeJsonString(value.substring(1, value.length() - 1));
		}
		return escapeJsonString(value);
	}

	private static String escapeJsonString(String input) {
		// Backslashes are doubled first so the backslashes added for the other escapes are not
		// doubled again; only these five characters are escaped.
		return "\"" + input.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
				+ "\"";
	}

	/**
	 * Uses the same primitive test as formatJsonDefault, so an environment value and a default of
	 * equal text format alike.
	 */
	private static boolean shouldQuote(String value) {
		return !value.equals("true") && !value.equals("false") && !value.equals("null")
				&& !value.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * Builds a new HashMap rather than editing the input; nested maps and collections are walked
	 * recursively, and non-string leaves such as numbers are kept as they are.
	 */
	public static Map<String, Object> replaceEnvironmentVariables(Map<String, Object> map,
			Map<String, String> environment) {
		Map<String, Object> result = new HashMap<>();

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			if (value instanceof String) {
				result.put(key, replaceEnvironmentVariables((String) value, environment));
				continue;
			}
			if (value instanceof Map) {
				result.put(key, replaceEnvironmentVariables((Map<String, Object>) value, environment));
				continue;
			}
			if (value instanceof Collection) {
				result.put(key, replaceEnvironmentVariables((Collection<Object>) value, environment));
				continue;
			}
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Returns an ArrayList in the source's iteration order, so a set passed in comes back as a
	 * list.
	 */
	public static Collection<Object> replaceEnvironmentVariables(Collection<Object> collection,
			Map<String, String> environment) {
		List<Object> list = new ArrayList<>();

		for (Object value : collection) {
			if (value instanceof String) {
				list.add(replaceEnvironmentVariables((String) value, environment));
				continue;
			}
			if (value instanceof Map) {
				list.add(replaceEnvironmentVariables((Map<String, Object>) value, environment));
				continue;
			}
			if (value instanceof Collection) {
				list.add(replaceEnvironmentVariables((Collection<Object>) value, environment));
				continue;
			}
			list.add(value);
		}
		return list;
	}

	public static ServiceEngineConfiguration load(File file) throws ServiceEngineException {
		try {
			// Relative properties paths resolve against the file's directory; a bare file name has
			// a null parent, which File treats as no parent, so they resolve against the working
			// directory. Read, parse and placeholder errors are all wrapped in
			// ServiceEngineException.
			return load(file.getParentFile(), new JSON(Files.newInputStream(file.toPath())).createMap());
		} catch (Exception e) {
			throw new ServiceEngineException(e);
		}
	}

	public static ServiceEngineConfiguration load(InputStream in) throws ServiceEngineException {
		try {
			// No directory is known for a stream, so relative properties paths fall back to "./".
			return load(new JSON(in).createMap());
		} catch (Exception e) {
			throw new ServiceEngineException(e);
		}
	}

	private final HashMap<String, Object> properties = new HashMap<>();
	private final HashSet<String> serviceAddresses = new HashSet<>();
	/**
	 * ServiceLocation entries built from the "[name@]package[/path]" strings.
	 */
	private final HashSet<ServiceLocation> serviceScans = new HashSet<>();
	private final HashSet<InetSocketAddress> gateways = new HashSet<>();
	private final HashMap<InetSocketAddress, Map<String, String>> sslGateways = new HashMap<>();
	private final HashSet<InetSocketAddress> hosts = new HashSet<>();
	private final HashMap<InetSocketAddress, Map<String, String>> sslHosts = new HashMap<>();

	private final ServiceSelectionPolicy serviceSelectionPolicy = new ServiceSelectionPolicy();

	private boolean serviceDiscovery;

	public ServiceEngineConfiguration() {
		// Comma lists from the environment are split without trimming, so "a, b" yields " b".
		// Apart from the properties location, environment values get no placeholder substitution.
		String env;
		env = System.getenv(SERVICE_SCAN_ENV);
		if (env != null) {
			HashSet<String> servicePackages = new HashSet<>(Arrays.asList(env.split(",")));
			addServicePackages(servicePackages);
		}
		env = System.getenv(SERVICE_ADDRESSES_ENV);
		if (env != null) {
			serviceAddresses.addAll(Arrays.asList(env.split(",")));
		}

		env = System.getenv(SERVICE_GATEWAYS_ENV);
		if (env != null) {
			HashSet<String> gateways = new HashSet<>(Arrays.asList(env.split(",")));
			InetSocketAddress addr;
			for (String peer : gateways) {
				if (peer.startsWith("ssl://")) {
					URI uri = URI.create(peer);
					int port = uri.getPort();
					addr = new InetSocketAddress(uri.getHost(), port < 0 ? 53100 : port);
					Map<String, String> sslConfig = parseQuery(uri.getQuery());
					sslGateways.put(addr, sslConfig);
				} else {
					String[] ss = peer.split(":");
					addr = new InetSocketAddress(ss[0], Integer.parseInt(ss[1]));
				}
				this.gateways.add(addr);
			}

		}
		env = System.getenv(SERVICE_HOSTS_ENV);
		if (env != null) {
			HashSet<String> hosts = new HashSet<>(Arrays.asList(env.split(",")));
			InetSocketAddress addr;
			for (String host : hosts) {
				if (host.startsWith("ssl://")) {
					URI uri = URI.create(host);
					int port = uri.getPort();
					addr = new InetSocketAddress(uri.getHost(), port < 0 ? 53100 : port);
					Map<String, String> sslConfig = parseQuery(uri.getQuery());
					sslHosts.put(addr, sslConfig);
				} else {
					String[] split = host.split(":");
					addr = split.length == 1 ? new InetSocketAddress(Integer.parseInt(split[0]))
							: new InetSocketAddress(split[0], Integer.parseInt(split[1]));
				}
				this.hosts.add(addr);
			}
		}
		String serviceSelectionPolicy = System.getenv(SERVICE_SELECTION_POLICY_ENV);
		if (serviceSelectionPolicy != null) {
			this.serviceSelectionPolicy.setPolicy(serviceSelectionPolicy);
		}
		env = System.getenv(SERVICE_DISCOVERY_ENV);
		if (env != null) {
			this.serviceDiscovery = env.equalsIgnoreCase("true");
		}

		Object properties = null;
		String propsEnv = System.getenv(SERVICE_PROPERTIES_ENV);
		if (propsEnv != null) {
			// A value wrapped in braces is parsed as a JSON map and one in brackets as a JSON
			// list; anything else is a URL or path, and a relative path here resolves against the
			// working directory, not a config directory.
			if (propsEnv.startsWith("{") && propsEnv.endsWith("}")) {
				try {
					properties = new JSON(propsEnv).createMap();
				} catch (Exception e) {
					throw new IllegalArgumentException(SERVICE_PROPERTIES_ENV, e);
				}
			} else if (propsEnv.startsWith("[") && propsEnv.endsWith("]")) {
				try {
					properties = new JSON(propsEnv).createList();
				} catch (Exception e) {
					throw new IllegalArgumentException(SERVICE_PROPERTIES_ENV, e);
				}
			} else {
				properties = propsEnv;
			}
		}

		if (properties != null) {
			Map<String, String> environment = System.getenv();
			Map<String, Object> propsMap = new HashMap<>();
			if (properties instanceof Map<?, ?>) {
				propsMap.putAll((Map<? extends String, ? extends Object>) properties);
			} else if ((properties instanceof String)) {
				String path = replaceEnvironmentVariables(properties.toString(), environment);

				try {
					URL url = toURL(path);
					if (url != null) {
						propsMap.putAll(new JSON(url.openStream()).createMap());
					} else {
						if (path.startsWith("/")) {
							propsMap.putAll(new JSON(Files.newInputStream(Paths.get(path))).createMap());
						} else {
							propsMap.putAll(new JSON(Files.newInputStream(new File(path).toPath())).createMap());
						}
					}
				} catch (Exception e) {
					// Constructor failures surface as IllegalArgumentException, whereas load
					// reports ServiceEngineException.
					throw new IllegalArgumentException("Cannot load properties " + path, e);
				}
			} else if (properties instanceof List) {
				propsMap.put("items", properties);
			}

			this.properties.putAll(replaceEnvironmentVariables(propsMap, environment));
		}
	}

	private void addServicePackages(HashSet<String> servicePackages) {
		for (String servicePackage : servicePackages) {
			String[] split = servicePackage.split("@");
			String serviceName = null;
			String packageName = null;
			if (split.length == 1) {
				packageName = split[0];
			} else if (split.length == 2) {
				serviceName = split[0];
				packageName = split[1];
			}
			if (packageName != null) {
				String servicePath = null;
				int i = packageName.indexOf("/");

				if (i > -1) {
					servicePath = packageName.substring(i);
					packageName = packageName.substring(0, i);
				}
				serviceScans.add(new ServiceLocation(serviceName, packageName, servicePath));
			} else {
				throw new IllegalArgumentException("serviceScan(" + servicePackage + ")");
			}
		}
	}

	/**
	 * Returns the internal map itself, so a caller's changes are seen by this configuration; the
	 * other collection getters behave the same way.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	public HashSet<String> getServiceAddresses() {
		return serviceAddresses;
	}

	public HashSet<ServiceLocation> getServiceScans() {
		return serviceScans;
	}

	public HashSet<InetSocketAddress> getGateways() {
		return gateways;
	}

	public HashSet<InetSocketAddress> getHosts() {
		return hosts;
	}

	public Map<String, String> getHostSSLConfig(InetSocketAddress address) {
		return sslHosts.get(address);
	}

	public Map<String, String> getGatewaySSLConfig(InetSocketAddress address) {
		return sslGateways.get(address);
	}

	public ServiceSelectionPolicy getServiceSelectionPolicy() {
		return serviceSelectionPolicy;
	}

	public boolean getServiceDiscovery() {
		return serviceDiscovery;
	}

	public ServiceEngineConfiguration duplicate() {
		// The constructor reads the environment again, so its entries are added first; this
		// instance's values are then merged on top, and equal set entries collapse. Property
		// values are copied by reference.
		ServiceEngineConfiguration config = new ServiceEngineConfiguration();
		config.properties.putAll(this.properties);

		config.serviceAddresses.addAll(this.serviceAddresses);

		config.serviceScans.addAll(this.serviceScans);

		config.gateways.addAll(this.gateways);
		config.sslGateways.putAll(this.sslGateways);
		config.hosts.addAll(this.hosts);
		config.sslHosts.putAll(this.sslHosts);
		config.serviceSelectionPolicy.setPolicy(this.serviceSelectionPolicy.getPolicy());
		config.serviceDiscovery = this.serviceDiscovery;
		return config;
	}

	/**
	 * Splits on "&" and then on the first "=", e.g. "a=1&b&c=x=y" gives {a=1, b="", c="x=y"}; a
	 * later duplicate key overwrites an earlier one, and a null or empty query gives an empty map.
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		try {
			if (query == null || query.isEmpty()) {
				return params;
			}
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				String[] keyValue = pair.split("=", 2); // Limit to 2 parts
				if (keyValue.length == 2) {
					params.put(keyValue[0], keyValue[1]);
				} else if (keyValue.length == 1) {
					params.put(keyValue[0], "");
				}
			}
		} catch (Exception e) {
			System.err.println("Error parsing URI: " + e.getMessage());
		}
		return params;
	}

}
