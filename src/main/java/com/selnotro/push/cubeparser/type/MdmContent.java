/*
 * Carries an mdm push item: the full alert text as content, the value of the data.mdm key, and the
 * message recordId. It is Parcelable and writes the three strings in the order content, mdm,
 * recordId.
 */
package com.selnotro.push.cubeparser.type;

import android.os.Parcel;
import android.os.Parcelable;

public class MdmContent extends PushModule {

  private String content = null;
  private String mdm = null;
  private String recordId = null;

  public MdmContent(String content, String mdm, String recordId) {
    super();
    this.content = content;
    this.mdm = mdm;
    this.recordId = recordId;
  }

  /**
   * Must read in the same order writeToParcel writes. Swapping two reads silently exchanges their
   * values, since all three are strings.
   */
  public MdmContent(Parcel source) {
    content = source.readString();
    mdm = source.readString();
    recordId = source.readString();
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.content);
    dest.writeString(this.mdm);
    dest.writeString(this.recordId);
  }


  public static final Parcelable.Creator<MdmContent> CREATOR = new Parcelable.Creator<MdmContent>() {
    @Override
    public MdmContent createFromParcel(Parcel source) {
      return new MdmContent(source);
    }

    @Override
    public MdmContent[] newArray(int size) {
      return new MdmContent[size];
    }
  };

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getMdm() {
    return mdm;
  }

  public void setMdm(String mdm) {
    this.mdm = mdm;
  }

  public String getRecordId() {
    return recordId;
  }

  public void setRecordId(String recordId) {
    this.recordId = recordId;
  }

}
