/*
 * Carries a module push item. sort holds the module name, or the fallback sort for messages with
 * no recognised key; content holds the alert title; recordId holds the message id. The parser
 * fills warningId for warning and announcement modules. title and publishDate are set only through
 * the five-argument constructor or the setters. All six strings travel through a Parcel in a fixed
 * order.
 */
package com.selnotro.push.cubeparser.type;

import android.os.Parcel;
import android.os.Parcelable;

public class ModuleContent extends PushModule {

  private String sort;

  private String content;

  private String recordId = null;

  private String title;

  private String publishDate;

  /**
   * Holds data.warningId for warning modules but the announcement id for the announcement module.
   * It is null when the three-argument constructor is used.
   */
  private String warningId = null;


  public ModuleContent(String sort, String content, String recordId) {
    super();
    this.sort = sort;
    this.content = content;
    this.recordId = recordId;
  }

  public ModuleContent(String sort, String content, String recordId, String warningId) {
    super();
    this.sort = sort;
    this.content = content;
    this.recordId = recordId;
    this.warningId = warningId;
  }

  public ModuleContent(String sort, String content, String recordId, String title,
                       String publishDate) {
    super();
    this.sort = sort;
    this.content = content;
    this.recordId = recordId;
    this.title = title;
    this.publishDate = publishDate;
  }

  /**
   * Leaves every field null, to be filled through the setters.
   */
  public ModuleContent() {
    super();
  }

  /**
   * The read order sort, content, recordId, title, publishDate, warningId must match writeToParcel
   * exactly. Null fields survive the round trip as null.
   */
  public ModuleContent(Parcel source) {
    sort = source.readString();
    content = source.readString();
    recordId = source.readString();
    title = source.readString();
    publishDate = source.readString();
    warningId = source.readString();

  }


  public String getWarningId() {
    return warningId;
  }

  public void setWarningId(String warningId) {
    this.warningId = warningId;
  }

  public String getRecordId() {
    return recordId;
  }

  public void setRecordId(String recordId) {
    this.recordId = recordId;
  }

  public String getSort() {
    return sort;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.sort);
    dest.writeString(this.content);
    dest.writeString(this.recordId);
    dest.writeString(this.title);
    dest.writeString(this.publishDate);
    dest.writeString(this.warningId);
  }

  public static final Parcelable.Creator<ModuleContent> CREATOR = new Parcelable.Creator<ModuleContent>() {
    @Override
    public ModuleContent createFromParcel(Parcel source) {
      return new ModuleContent(source);
    }

    @Override
    public ModuleContent[] newArray(int size) {
      return new ModuleContent[size];
    }
  };

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getPublishDate() {
    return publishDate;
  }

  public void setPublishDate(String publishDate) {
    this.publishDate = publishDate;
  }
}
