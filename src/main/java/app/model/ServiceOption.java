/*
 * Selectable service option with a code, a label and a boxed selected flag.
 */
package app.model;

public class ServiceOption {

  public Boolean selected = Boolean.FALSE;

  public int code;
  public String label;

}
