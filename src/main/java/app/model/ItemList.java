package app.model;

import java.util.List;

/**
 * Wraps the list it is given; the list is not copied.
 */
public class ItemList {
  private final List items;
  
  public ItemList(List paramList) {
    this.items = paramList;
  }
  
  public List getItems() {
    return this.items;
  }
}
