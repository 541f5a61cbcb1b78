/*
 * Holds a sort, content and recordId for a system-type push item, built through parse2SystemConent
 * or the setters, and parcelled as those three strings.
 */
package com.selnotro.push.cubeparser.type;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemConent extends PushModule {

  private String sort;

  private String content;

  private String recordId = null;


  public SystemConent(String sort, String content, String recordId) {
    super();
    this.sort = sort;
    this.content = content;
    this.recordId = recordId;
  }


  /**
   * Leaves all three fields null until the setters run.
   */
  public SystemConent() {
    super();
  }

  /**
   * Reads sort, content and recordId in the order writeToParcel writes them, so both methods must
   * change together.
   */
  public SystemConent(Parcel source) {
    sort = source.readString();
    content = source.readString();
    recordId = source.readString();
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

  /**
   * Only these three fields are written; nothing from the superclass is parcelled.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.sort);
    dest.writeString(this.content);
    dest.writeString(this.recordId);
  }

  public static final Parcelable.Creator<SystemConent> CREATOR = new Parcelable.Creator<SystemConent>() {
    @Override
    public SystemConent createFromParcel(Parcel source) {
      return new SystemConent(source);
    }

    @Override
    public SystemConent[] newArray(int size) {
      return new SystemConent[size];
    }
  };

}
