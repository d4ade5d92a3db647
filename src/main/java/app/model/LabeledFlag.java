/*
 * Pairs a Boolean flag with a text label; both are fixed at construction and either may be null.
 */
package app.model;

public class LabeledFlag {
  private final Boolean enabled;
  
  private final String label;
  
  public LabeledFlag(Boolean paramBoolean, String paramString) {
    this.enabled = paramBoolean;
    this.label = paramString;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  public Boolean getEnabled() {
    return this.enabled;
  }
}
