/*
 * Wraps a list given at construction and returns that same list reference from getItems.
 */
package app.model;

import java.util.List;

public class ItemList {
  private final List items;
  
  public ItemList(List items) {
    this.items = items;
  }
  
  public List getItems() {
    return this.items;
  }
}
