package com.lenovo.lps.reaper.sdk.serverconfig;

/**
 * One holder of server configuration values; ServerConfigManager hands each category to the
 * first holder that includes it.
 */
interface IServerConfig {

	/** Back to the default values. */
	void reset();

	/** Take one value of a category (a list value arrives one item per call). */
	void save(String category, String values);

	/**
	 * Decides which categories reach save. One holder may take several names, as CompressConfig
	 * does.
	 */
	boolean includeCategory(String category);
}
