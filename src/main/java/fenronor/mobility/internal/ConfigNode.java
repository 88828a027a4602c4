/*
 * Contract for a named configuration entry holding a settable string value and status.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.userprofile.config.ConfigStatus;

public interface ConfigNode {
	public String getName();

	void setStatus(ConfigStatus status);

	public ConfigStatus getStatus();

	public String getValue();

	void setValue(String elementValue);
}
