/*
 * Holds the details of one book and carries them between Android components as a Parcelable. The
 * nine-string constructor fills the core fields, and setters fill the rest. writeToParcel and the
 * Parcel constructor must write and read the fields in the same order, because a Parcel is read
 * back by position. Nullable Integer and Boolean fields are written with a marker byte first, so a
 * null value survives the round trip. nameAt splits the stored joined names and uses the rating's
 * digits to pick one part.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BookDetail implements Parcelable {
  private String title;
  
  private String joinedNames;
  
  private String url;
  
  private String thumbnail;
  
  private String genre;
  
  private String status;
  
  private String lastChapter;
  
  private Integer rating;
  
  /**
   * Starts false, but setFavorite(null) can make it null, and the Parcel encoding keeps that null.
   */
  private Boolean favorite = Boolean.valueOf(false);
  
  private String source;
  
  private String language;
  
  private String description = "";
  
  private String author = "";
  
  private String subtitle = "";
  
  private Boolean visible = Boolean.valueOf(false);
  
  /**
   * Android calls this to rebuild instances and arrays; createFromParcel hands the Parcel to the
   * protected constructor, which reads fields in writeToParcel order.
   */
  public static final Parcelable.Creator<BookDetail> CREATOR = new Parcelable.Creator<BookDetail>() {
      @Override
      public BookDetail createFromParcel(Parcel param1Parcel) {
        return new BookDetail(param1Parcel);
      }
      
      @Override
      public BookDetail[] newArray(int param1Int) {
        return new BookDetail[param1Int];
      }
    };
  
  /**
   * Leaves title, joinedNames, rating and the other fields without initializers null; only
   * favorite, visible, description, author and subtitle get their defaults.
   */
  public BookDetail() {
  }
  
  public void setTitle(String paramString) {
    this.title = paramString;
  }
  
  public void setFavorite(Boolean paramBoolean) {
    this.favorite = paramBoolean;
  }
  
  public void setRating(Integer paramInteger) {
    this.rating = paramInteger;
  }
  
  public String getSubtitle() {
    return this.subtitle;
  }
  
  public String getStatus() {
    return this.status;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  public String getDescription() {
    return this.description;
  }
  
  public String getAuthor() {
    return this.author;
  }
  
  public String getGenre() {
    return this.genre;
  }
  
  public String getThumbnail() {
    return this.thumbnail;
  }
  
  public String getTitle() {
    return this.title;
  }
  
  public Boolean getFavorite() {
    return this.favorite;
  }
  
  public Boolean getVisible() {
    return this.visible;
  }
  
  public String getUrl() {
    return this.url;
  }
  
  // Picks one part of the "___"-joined names: index 0 gives the last part,
  // any other index gives the part at the position of its digits within the rating.
  public String nameAt(Integer index) {
    // Returns joinedNames unchanged when it is null or empty, or when rating is 0. Past the null
    // and empty checks, rating must be non-null, because intValue() is called on it.
    if (this.joinedNames == null || this.joinedNames.isEmpty() || this.rating.intValue() == 0)
      return this.joinedNames; 
    String[] arrayOfString = this.joinedNames.split("___");
    if (index.intValue() == 0) {
      // A string without the separator splits into one part, so index 0 then falls through to
      // return the whole joinedNames.
      if (arrayOfString.length > 1)
        return arrayOfString[arrayOfString.length - 1]; 
      return this.joinedNames;
    } 
    // The index is matched as text. With joinedNames "A___B___C" and rating 312, index 1 is found
    // at position 1 of "312" and gives "B", and index 3 at position 0 gives "A". Index 12 is also
    // found at position 1 and gives "B". Index 5 is absent, so null is returned. The upper-bound
    // check rejects positions past the last part.
    if (this.rating.toString().indexOf(index.toString()) > -1 && this.rating.toString().indexOf(index.toString()) < arrayOfString.length)
      return arrayOfString[this.rating.toString().indexOf(index.toString())]; 
    return null;
  }
  
  public String getJoinedNames() {
    return this.joinedNames;
  }
  
  public String getSource() {
    return this.source;
  }
  
  public String getLanguage() {
    return this.language;
  }
  
  public Integer getRating() {
    return this.rating;
  }
  
  public String getLastChapter() {
    return this.lastChapter;
  }
  
  public void setSubtitle(String paramString) {
    this.subtitle = paramString;
  }
  
  public void setDescription(String paramString) {
    this.description = paramString;
  }
  
  public void setAuthor(String paramString) {
    this.author = paramString;
  }
  
  // Only keeps descriptions longer than 500 characters.
  public void setLongDescription(String paramString) {
    // A null argument throws NullPointerException here, and a text of exactly 500 characters still
    // clears the description to "".
    if (paramString.length() > 500) {
      this.description = paramString;
    } else {
      this.description = "";
    } 
  }
  
  public void setVisible(Boolean paramBoolean) {
    this.visible = paramBoolean;
  }
  
  /**
   * Positional order is title, joined names, url, thumbnail, genre, status, last chapter, source,
   * language. Rating stays null and favorite keeps its false default until a setter changes them.
   */
  public BookDetail(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, String paramString9) {
    this.title = paramString1;
    this.joinedNames = paramString2;
    this.url = paramString3;
    this.thumbnail = paramString4;
    this.genre = paramString5;
    this.status = paramString6;
    this.lastChapter = paramString7;
    this.source = paramString8;
    this.language = paramString9;
  }
  
  /**
   * Reads fields in exactly the order writeToParcel writes them; changing one side without the
   * other shifts every later field.
   */
  protected BookDetail(Parcel paramParcel) {
    this.title = paramParcel.readString();
    this.joinedNames = paramParcel.readString();
    this.url = paramParcel.readString();
    this.thumbnail = paramParcel.readString();
    this.genre = paramParcel.readString();
    this.status = paramParcel.readString();
    this.lastChapter = paramParcel.readString();
    // Marker byte 0 means the rating was null; otherwise an int follows.
    if (paramParcel.readByte() == 0) {
      this.rating = null;
    } else {
      this.rating = Integer.valueOf(paramParcel.readInt());
    } 
    // Favorite marker: 0 gives null, 1 gives true, and any other value (2 as written) gives false.
    byte b = paramParcel.readByte();
    Boolean bool = null;
    if (b == 0) {
      this.favorite = null;
    } else {
      Boolean bool1 = Boolean.valueOf(false);
      if (b == 1)
        bool1 = Boolean.valueOf(true); 
      this.favorite = bool1;
    } 
    this.source = paramParcel.readString();
    this.language = paramParcel.readString();
    this.description = paramParcel.readString();
    this.author = paramParcel.readString();
    this.subtitle = paramParcel.readString();
    // The same three-way marker is used for visible; bool stays null when the byte is 0.
    b = paramParcel.readByte();
    if (b != 0) {
      bool = Boolean.valueOf(false);
      if (b == 1)
        bool = Boolean.valueOf(true); 
    } 
    this.visible = bool;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    paramParcel.writeString(this.title);
    paramParcel.writeString(this.joinedNames);
    paramParcel.writeString(this.url);
    paramParcel.writeString(this.thumbnail);
    paramParcel.writeString(this.genre);
    paramParcel.writeString(this.status);
    paramParcel.writeString(this.lastChapter);
    // The presence byte lets a null rating survive; the reader skips the int when the byte is 0.
    if (this.rating == null) {
      paramParcel.writeByte((byte)0);
    } else {
      paramParcel.writeByte((byte)1);
      paramParcel.writeInt(this.rating.intValue());
    } 
    // Encodes favorite as 0 for null, 1 for true and 2 for false, matching the reader.
    Boolean bool = this.favorite;
    byte b = 0;
    if (bool == null) {
      b = 0;
    } else {
      if (this.favorite.booleanValue()) {
        b = 1;
      } else {
        b = 2;
      } 
    } 
    paramParcel.writeByte(b);
    paramParcel.writeString(this.source);
    paramParcel.writeString(this.language);
    paramParcel.writeString(this.description);
    paramParcel.writeString(this.author);
    paramParcel.writeString(this.subtitle);
    bool = this.visible;
    if (bool == null) {
      // The flags argument is reused here to hold the visible marker; its passed-in value is not
      // read.
      paramInt = 0;
    } else {
      paramInt = 1;
      if (!bool.booleanValue())
        paramInt = 2; 
    } 
    paramParcel.writeByte((byte)paramInt);
  }
}
