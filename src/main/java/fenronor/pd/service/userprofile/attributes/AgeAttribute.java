/*
 * Defines an attribute that builds its base state from a name, a config entry, a profile request
 * and an apps tracker, always passing true as the last base flag.
 */
package fenronor.pd.service.userprofile.attributes;

import fenronor.mobility.internal.InstalledAppsTracker;
import fenronor.mobility.internal.ServerConfigEntry;
import fenronor.mobility.internal.UserProfileConfigRequest;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AgeAttribute extends BaseAttribute implements Serializable {
  private static final long serialVersionUID = 1L;

  public AgeAttribute(final String name,
                      final ServerConfigEntry config,
                      final UserProfileConfigRequest request,
                      final InstalledAppsTracker tracker) {

    super(name, config, request, tracker, true);
  }

  /**
   * This class declares no fields of its own, so these methods read and write nothing for it.
   */
  private void readObject(final ObjectInputStream input) {
  }

  private void writeObject(final ObjectOutputStream output) {
  }
}
