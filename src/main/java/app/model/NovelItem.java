/*
 * Holds one novel's listing data, from identifiers and cover paths to counts, tags and reading
 * progress, and passes it between Android components as a Parcelable. The twelve-argument
 * constructor sets the identifying fields, and setters fill counts and extras afterwards.
 * writeToParcel and the Parcel constructor must keep one field order. The three nullable Integers
 * get a presence byte, while the counters are written as raw ints and so must be non-null when
 * parceled. The cover and thumbnail getters rewrite the stored path instead of returning it as is.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NovelItem implements Parcelable {
  private String title;
  
  private String author;
  
  private String cover;
  
  private String coverPath;
  private String thumbPath;
  private String url;
  private Integer chapterStart;
  private Integer chapterEnd;
  private String description;
  /**
   * The constructor boxes an int, so this starts non-null; the Parcel format still carries a
   * presence byte for it.
   */
  private Integer updatedAt;
  private String sourceId;
  private String sourceName;
  private String note = "";
  
  /**
   * totalChapters, views, comments, likes and progress start at 0. writeToParcel unboxes them, so
   * passing null to any of their setters makes parceling throw NullPointerException.
   */
  private Integer totalChapters = Integer.valueOf(0);
  
  private Integer views = Integer.valueOf(0);
  
  private Integer comments = Integer.valueOf(0);
  
  private String currentChapter = "";
  
  private Integer likes = Integer.valueOf(0);
  
  /**
   * Raw list whose elements are written with writeStringList and restored as a new ArrayList of
   * Strings.
   */
  private ArrayList tags = new ArrayList();
  
  private String genres = "";
  
  private String translator = "";
  
  private String publisher = "";
  
  private String subtitle = "";
  
  private Integer progress = Integer.valueOf(0);
  
  private boolean finished = false;
  
  public static final Parcelable.Creator<NovelItem> CREATOR = new Parcelable.Creator<NovelItem>() {
      @Override
      public NovelItem createFromParcel(Parcel param1Parcel) {
        return new NovelItem(param1Parcel);
      }
      
      @Override
      public NovelItem[] newArray(int param1Int) {
        return new NovelItem[param1Int];
      }
    };
  
  /**
   * Positional order: title, author, cover, coverPath, thumbPath, url, chapterStart, chapterEnd,
   * description, updatedAt as an int, sourceId, sourceName. The counters, tags and text extras
   * keep their defaults.
   */
  public NovelItem(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, Integer paramInteger1, Integer paramInteger2, String paramString7, int paramInt, String paramString8, String paramString9) {
    this.title = paramString1;
    this.author = paramString2;
    this.cover = paramString3;
    this.coverPath = paramString4;
    this.thumbPath = paramString5;
    this.url = paramString6;
    this.chapterStart = paramInteger1;
    this.chapterEnd = paramInteger2;
    this.description = paramString7;
    this.updatedAt = Integer.valueOf(paramInt);
    this.sourceId = paramString8;
    this.sourceName = paramString9;
  }
  
  public Integer getChapterStart() {
    return this.chapterStart;
  }
  
  public Integer getChapterEnd() {
    return this.chapterEnd;
  }
  
  public String getSourceName() {
    return this.sourceName;
  }
  
  public boolean isFinished() {
    return this.finished;
  }
  
  public void setFinished(boolean paramBoolean) {
    this.finished = paramBoolean;
  }
  
  public void setProgress(Integer paramInteger) {
    this.progress = paramInteger;
  }
  
  public void setCurrentChapter(String paramString) {
    this.currentChapter = paramString;
  }
  
  public void setLikes(Integer paramInteger) {
    this.likes = paramInteger;
  }
  
  public void setTotalChapters(Integer paramInteger) {
    this.totalChapters = paramInteger;
  }
  
  public void setComments(Integer paramInteger) {
    this.comments = paramInteger;
  }
  
  public void setViews(Integer paramInteger) {
    this.views = paramInteger;
  }
  
  public void setGenres(String paramString) {
    this.genres = paramString;
  }
  
  public void setTranslator(String paramString) {
    this.translator = paramString;
  }
  
  public void setNote(String paramString) {
    this.note = paramString;
  }
  
  public void setTags(ArrayList paramArrayList) {
    this.tags = paramArrayList;
  }
  
  public void setSubtitle(String paramString) {
    this.subtitle = paramString;
  }
  
  public void setPublisher(String paramString) {
    this.publisher = paramString;
  }
  
  public String getUrl() {
    return this.url;
  }
  
  public String getDescription() {
    return this.description;
  }
  
  public String getSourceId() {
    return this.sourceId;
  }
  
  public Integer getUpdatedAt() {
    return this.updatedAt;
  }
  
  public String getCoverPath() {
    // Example: "img/cover/cover_42.jpg" becomes "img_42.jpg". Every occurrence is replaced, and a
    // null coverPath throws NullPointerException; getThumbPath below works the same way.
    return this.coverPath.replace("/cover/cover_", "_");
  }
  
  public String getThumbPath() {
    return this.thumbPath.replace("/cover/cover_", "_");
  }
  
  public String getTitle() {
    return this.title;
  }
  
  public Integer getProgress() {
    return this.progress;
  }
  
  public String getCurrentChapter() {
    return this.currentChapter;
  }
  
  public Integer getLikes() {
    return this.likes;
  }
  
  public String getAuthor() {
    // Maps a null author to "", unlike getters such as getTitle and getUrl, which return null as
    // stored.
    return (this.author == null) ? "" : this.author;
  }
  
  public Integer getTotalChapters() {
    return this.totalChapters;
  }
  
  public Integer getComments() {
    return this.comments;
  }
  
  public Integer getViews() {
    return this.views;
  }
  
  public String getGenres() {
    return this.genres;
  }
  
  public String getTranslator() {
    return this.translator;
  }
  
  public String getCover() {
    return this.cover;
  }
  
  public String getNote() {
    return this.note;
  }
  
  public ArrayList getTags() {
    return this.tags;
  }
  
  public String getSubtitle() {
    return this.subtitle;
  }
  
  public String getPublisher() {
    return this.publisher;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    paramParcel.writeString(this.title);
    paramParcel.writeString(this.author);
    paramParcel.writeString(this.cover);
    paramParcel.writeString(this.coverPath);
    paramParcel.writeString(this.thumbPath);
    paramParcel.writeString(this.url);
    // chapterStart, chapterEnd and updatedAt each get a presence byte: 0 for null, or 1 followed
    // by the int.
    if (this.chapterStart == null) {
      paramParcel.writeByte((byte)0);
    } else {
      paramParcel.writeByte((byte)1);
      paramParcel.writeInt(this.chapterStart.intValue());
    } 
    if (this.chapterEnd == null) {
      paramParcel.writeByte((byte)0);
    } else {
      paramParcel.writeByte((byte)1);
      paramParcel.writeInt(this.chapterEnd.intValue());
    } 
    paramParcel.writeString(this.description);
    if (this.updatedAt == null) {
      paramParcel.writeByte((byte)0);
    } else {
      paramParcel.writeByte((byte)1);
      paramParcel.writeInt(this.updatedAt.intValue());
    } 
    paramParcel.writeString(this.sourceId);
    paramParcel.writeString(this.sourceName);
    paramParcel.writeString(this.note);
    // These counters are written without a presence byte, so each must be non-null at this point.
    paramParcel.writeInt(this.totalChapters.intValue());
    paramParcel.writeInt(this.views.intValue());
    paramParcel.writeInt(this.comments.intValue());
    paramParcel.writeString(this.currentChapter);
    paramParcel.writeInt(this.likes.intValue());
    paramParcel.writeStringList(this.tags);
    paramParcel.writeString(this.genres);
    paramParcel.writeString(this.translator);
    paramParcel.writeString(this.publisher);
    paramParcel.writeString(this.subtitle);
    paramParcel.writeInt(this.progress.intValue());
    // finished travels as 1 or 0, and the reader treats any non-zero byte as true.
    paramParcel.writeByte((byte)(this.finished ? 1 : 0));
  }
  
  /**
   * Mirrors writeToParcel field for field; a new field must be inserted at the same position in
   * both.
   */
  protected NovelItem(Parcel paramParcel) {
    this.title = paramParcel.readString();
    this.author = paramParcel.readString();
    this.cover = paramParcel.readString();
    this.coverPath = paramParcel.readString();
    this.thumbPath = paramParcel.readString();
    this.url = paramParcel.readString();
    if (paramParcel.readByte() == 0) {
      this.chapterStart = null;
    } else {
      this.chapterStart = Integer.valueOf(paramParcel.readInt());
    } 
    if (paramParcel.readByte() == 0) {
      this.chapterEnd = null;
    } else {
      this.chapterEnd = Integer.valueOf(paramParcel.readInt());
    } 
    this.description = paramParcel.readString();
    if (paramParcel.readByte() == 0) {
      this.updatedAt = null;
    } else {
      this.updatedAt = Integer.valueOf(paramParcel.readInt());
    } 
    this.sourceId = paramParcel.readString();
    this.sourceName = paramParcel.readString();
    this.note = paramParcel.readString();
    this.totalChapters = Integer.valueOf(paramParcel.readInt());
    this.views = Integer.valueOf(paramParcel.readInt());
    this.comments = Integer.valueOf(paramParcel.readInt());
    this.currentChapter = paramParcel.readString();
    this.likes = Integer.valueOf(paramParcel.readInt());
    // Rebuilds tags as a new list from the Parcel, so the restored object does not share the list
    // with the sender.
    this.tags = paramParcel.createStringArrayList();
    this.genres = paramParcel.readString();
    this.translator = paramParcel.readString();
    this.publisher = paramParcel.readString();
    this.subtitle = paramParcel.readString();
    this.progress = Integer.valueOf(paramParcel.readInt());
    this.finished = (paramParcel.readByte() != 0);
  }
}
