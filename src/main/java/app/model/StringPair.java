/*
 * Mutable pair of two public strings, both null until set.
 */
package app.model;

public class StringPair {

  public String first;
  public String second;

}
