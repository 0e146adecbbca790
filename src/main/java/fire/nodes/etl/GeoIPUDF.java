package fire.nodes.etl;

import java.io.Serializable;

import org.apache.spark.sql.api.java.UDF1;

import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

/**
 * The country name of an IP address, from the legacy GeoIP database at path. The database is
 * opened on the executor, on first use.
 */
public class GeoIPUDF implements UDF1<String, String>, Serializable {
	private static final long serialVersionUID = 1L;

	private final String path;
	private transient LookupService lookupService;

	public GeoIPUDF(String path) {
		this.path = path;
	}

	@Override
	public String call(String ip) throws Exception {
		if (ip == null) {
			return null;
		}
		if (lookupService == null) {
			lookupService = new LookupService(path, LookupService.GEOIP_MEMORY_CACHE);
		}
		Country country = lookupService.getCountry(ip.trim());
		if (country == null || "--".equals(country.getCode())) {
			return null;
		}
		return country.getName();
	}
}
