/*
 * Carries one PF_ConfigFile, fixed at construction, to whoever handles the organisation change.
 */
package com.brivero.firemapper.component.organisation;

public class OrganisationChangeEvent {
  private final PF_ConfigFile configFile;

  public OrganisationChangeEvent(PF_ConfigFile configFile) {
    this.configFile = configFile;
  }

  public PF_ConfigFile getConfigFile() {
    return configFile;
  }
}
