/*
 * Holds two strings set at construction, plus a selected flag that starts false.
 */
package app.model;

public class TitledPair {
  private Boolean selected = Boolean.valueOf(false);
  
  private String first;
  
  private String second;
  
  public TitledPair(String paramString1, String paramString2) {
    this.first = paramString1;
    this.second = paramString2;
  }
}
