/*
 * Describes one selectable filter choice: a type key, a display label, a value string and a
 * selected index. optionsFor builds the fixed choice lists for four filter keys and returns a new
 * list on each call. Each option's value is its loop index as text, so a selected value maps back
 * to a position. Sort and status options count from 0, and chapter ranges count from 1. The
 * Parcelable pair writes and reads type, label, value and selectedIndex in that order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FilterOption implements Parcelable {
 
  /**
   * Both constructors overwrite type, label and value, so these initializers never survive. Only
   * selectedIndex keeps its default of 0 after the three-argument constructor.
   */
  private String type = "category";
 
  private String label = "";
 
  private String value = "";
 
  private Integer selectedIndex = Integer.valueOf(0);
 
  public static final Parcelable.Creator<FilterOption> CREATOR = new Parcelable.Creator<FilterOption>() {
      @Override
      public FilterOption createFromParcel(Parcel param1Parcel) {
        return new FilterOption(param1Parcel);
      }
      
      @Override
      public FilterOption[] newArray(int param1Int) {
        return new FilterOption[param1Int];
      }
    };
  
  public FilterOption(String type, String label, String value) {
    this.type = type;
    this.label = label;
    this.value = value;
  }
  
  public int getSelectedIndex() {
    return this.selectedIndex.intValue();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  public String getValue() {
    return this.value;
  }
  
  public String getType() {
    return this.type;
  }
  
  public void setSelectedIndex(int paramInt) {
    this.selectedIndex = Integer.valueOf(paramInt);
  }
  
  public void setValue(String paramString) {
    this.value = paramString;
  }
  
  /**
   * Returns an empty list for any other key. A null key throws NullPointerException, because a
   * switch on a String calls hashCode. The return type is a raw ArrayList, so callers cast its
   * elements to FilterOption.
   */
  public static ArrayList optionsFor(String key) {
    ArrayList<FilterOption> arrayList = new ArrayList();
    byte b;
    int i;
    ArrayList<String> arrayList1;
    String str;
    switch (key) {
      case "sort_views":
        arrayList1 = new ArrayList();
        arrayList1.add("Không Chọn");
        arrayList1.add("Ít Nhất Lên Trước");
        arrayList1.add("Nhiều Nhất Lên Trước");
        // Values are "0", "1" and "2" in list order; the empty-string append leaves each label
        // equal to its list entry.
        for (b = 0; b < arrayList1.size(); b++) {
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append("");
          stringBuilder.append(arrayList1.get(b));
          arrayList.add(new FilterOption("sort_views", stringBuilder.toString(), b + ""));
        } 
        break;
      case "novel_status":
        // The loop index b maps 0, 1 and 2 to three fixed labels, and the value is that same index
        // as text.
        for (b = 0; b < 3; b++) {
          if (b != 0) {
            if (b != 1) {
              StringBuilder stringBuilder1 = new StringBuilder();
              stringBuilder1.append("Tất Cả");
              stringBuilder1.append("");
              str = stringBuilder1.toString();
            } else {
              StringBuilder stringBuilder = new StringBuilder();
              stringBuilder.append("Hoàn Thành");
              stringBuilder.append("");
              str = stringBuilder.toString();
            } 
          } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Chưa Xong");
            stringBuilder.append("");
            str = stringBuilder.toString();
          } 
          arrayList.add(new FilterOption("novel_status", str, "" + b));
        } 
        break;
      case "sort_updated_at":
        arrayList1 = new ArrayList();
        arrayList1.add("Không Chọn");
        arrayList1.add("Mới thêm");
        arrayList1.add("Mới có chương mới");
        for (i = 0; i < arrayList1.size(); i++) {
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append("");
          stringBuilder.append(arrayList1.get(i));
          arrayList.add(new FilterOption("sort_updated_at", stringBuilder.toString(), i + ""));
        } 
        break;
      case "chapter_number":
        // Builds ten options with values "1" to "10". i=1 gives "<300c", i=2 gives "300-600c" and
        // i=9 gives "2400-2700c". For i=10 the computed range is replaced by ">3000c".
        for (i = 1; i < 11; i++) {
          if (i == 1) {
            str = "<300c";
          } else {
            str = ((i - 1) * 300) + "-" + (i * 300) + "c";
          } 
          if (i == 10)
            str = ">3000c"; 
          arrayList.add(new FilterOption("chapter_number", str, "" + i));
        } 
        break;
      default:
        break;
    } 
    return arrayList;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    paramParcel.writeString(this.type);
    paramParcel.writeString(this.label);
    paramParcel.writeString(this.value);
    paramParcel.writeInt(this.selectedIndex.intValue());
  }
  
  protected FilterOption(Parcel paramParcel) {
    this.type = paramParcel.readString();
    this.label = paramParcel.readString();
    this.value = paramParcel.readString();
    // selectedIndex travels as a plain int, so it is non-null after unparceling.
    this.selectedIndex = Integer.valueOf(paramParcel.readInt());
  }
}
