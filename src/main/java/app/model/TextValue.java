package app.model;

/**
 * Holds one string exactly as given; null is kept as is.
 */
public class TextValue {
  private String value;
  
  public TextValue(String paramString) {
    this.value = paramString;
  }
  
  public String getValue() {
    return this.value;
  }
}
