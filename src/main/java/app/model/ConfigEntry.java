/*
 * One key/value pair that AppConfig.applyEntries copies into its settings map.
 */
package app.model;

public class ConfigEntry {
  public String key;
  public String value;
}
