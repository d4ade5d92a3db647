/*
 * Wraps one string that is set at construction and returned by getValue.
 */
package app.model;

public class TextValue {
  private String value;
  
  public TextValue(String value) {
    this.value = value;
  }
  
  public String getValue() {
    return this.value;
  }
}
