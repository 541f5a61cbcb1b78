/*
 * Represents an announcement push. The parser fills its id, title, sort, identify and recordId.
 * sync() later fetches the full record over HTTP on the PushUtil pool and writes content,
 * applicationId, level, the four time strings and the attachment into the same object. Instances
 * are Parcelable: writeToParcel and the Parcel constructor must list the fields in the same order.
 * The Context is never parcelled, so a copy rebuilt from a Parcel needs setContext before sync()
 * can start an attachment download.
 */
package com.selnotro.push.cubeparser.type;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.Application;
import com.selnotro.cube.util.PushUtil;
import com.selnotro.cube.view.URL;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 类型是公告的push
 *
 * @description 包含公告的标题及相应的id
 */
public class AnnounceMent extends PushModule {

  /**
   * Set by the Context constructor or setContext. The other constructors and the Parcel path leave
   * it null, and sync() uses it to start an attachment download.
   */
  private Context context;

  public AnnounceMent(Context context) {
    this.context = context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Only the fields known from the push are set here. Content, level and the time fields keep
   * their defaults until sync() completes.
   */
  public AnnounceMent(String announceId, String title, String sort, String identify, String recordId) {
    super();
    this.announceId = announceId;
    this.title = title;
    this.recordId = recordId;
    this.sort = sort;
    this.identify = identify;
  }

  private String title = null;
  private String announceId = null;
  private String content = null;
  private String recordId = null;
  private String applicationId = null;
  private int level = 0;
  private String activeTime = null;
  private String invalidTime = null;
  private String createdAt = null;
  private String modifiedAt = null;
  private String sort = null;
  private String identify = null;

  private String attachment = null;

  /**
   * Reads fields in exactly the order writeToParcel writes them, starting with the inherited
   * startTime. A field added to one method must be added at the same position in the other, or
   * every later value shifts.
   */
  public AnnounceMent(Parcel source) {
    startTime = source.readLong();
    title = source.readString();
    sort = source.readString();
    identify = source.readString();
    announceId = source.readString();
    content = source.readString();
    recordId = source.readString();
    applicationId = source.readString();
    level = source.readInt();
    activeTime = source.readString();
    invalidTime = source.readString();
    createdAt = source.readString();
    modifiedAt = source.readString();
    attachment = source.readString();

  }


  public String getAttachment() {
    return attachment;
  }

  public void setAttachment(String attachment) {
    this.attachment = attachment;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public String getActiveTime() {
    return activeTime;
  }

  public void setActiveTime(String activeTime) {
    this.activeTime = activeTime;
  }

  public String getInvalidTime() {
    return invalidTime;
  }

  public void setInvalidTime(String invalidTime) {
    this.invalidTime = invalidTime;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  public String getModifiedAt() {
    return modifiedAt;
  }

  public void setModifiedAt(String modifiedAt) {
    this.modifiedAt = modifiedAt;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.startTime);
    dest.writeString(this.title);
    dest.writeString(this.sort);
    dest.writeString(this.identify);
    dest.writeString(this.announceId);
    dest.writeString(this.content);
    dest.writeString(this.recordId);
    dest.writeString(this.applicationId);
    dest.writeInt(this.level);
    dest.writeString(this.activeTime);
    dest.writeString(this.invalidTime);
    dest.writeString(this.createdAt);
    dest.writeString(this.modifiedAt);
    dest.writeString(this.attachment);
  }

  /**
   * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
   */
  public static final Parcelable.Creator<AnnounceMent> CREATOR = new Parcelable.Creator<AnnounceMent>() {
    @Override
    public AnnounceMent createFromParcel(Parcel source) {
      return new AnnounceMent(source);
    }

    @Override
    public AnnounceMent[] newArray(int size) {
      return new AnnounceMent[size];
    }
  };


  /**
   * Fetches the announcement details in the background and fills in this object.
   */
  public Future<Boolean> sync() {
    // The Callable runs on the shared PushUtil pool, so the setters below are called from that
    // thread. Read the filled fields only after the returned Future reports true.
    return
        PushUtil.getPool().submit(new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
            // A null announceId is concatenated as the text "null", so the request still goes out.
            HttpGet getMethod = new HttpGet(URL.ANNOUNCE + announceId);
            HttpClient httpClient = new DefaultHttpClient();
            try {
              HttpResponse res = httpClient.execute(getMethod);
              // The status code is only logged. The body is parsed whatever the status, so a
              // response that is not JSON ends in a JSONException.
              Log.v("AnnounceMent", "resCode = " + res.getStatusLine().getStatusCode());
              String result = EntityUtils.toString(res.getEntity(), "utf-8");
              JSONObject jObject = new JSONObject(result);
              // content, applicationId, level, createdAt and modifiedAt are required. A missing
              // key throws JSONException, which the IOException catch below does not handle, so
              // Future.get throws an ExecutionException. Fields set before the failure stay set.
              setContent(jObject.getString("content"));
              setApplicationId(jObject.getString("applicationId"));
              setLevel(jObject.getInt("level"));
              String ctime = jObject.getString("createdAt");
              if (ctime != null) {
                setCreatedAt(ctime);
              }
              String mtime = jObject.getString("modifiedAt");
              if (mtime != null) {
                setModifiedAt(mtime);
              }
              // activeTime and invalidTime are optional and read in one block. When activeTime is
              // missing, invalidTime is not read either, and the object keeps any earlier values.
              try {
                String atime = jObject.getString("activeTime");
                if (atime != null) {
                  setActiveTime(atime);
                }

                String itime = jObject.getString("invalidTime");
                if (itime != null) {
                  setInvalidTime(itime);
                }
              } catch (Exception e) {
                Log.v("announceMent", "没有规定有效时间");
              }

              // A non-empty attachment is stored and handed to the application object for
              // download. This needs context set and its application context of the cast
              // Application type. An empty value leaves the field untouched, and any exception
              // here is logged and ignored, so sync still reports true.
              try {
                String attach = jObject.getString("attachment");
                if (attach == null) {
                  setAttachment("");
                } else if (!TextUtils.isEmpty(attach)) {
                  setAttachment(attach);
                  ((Application) context.getApplicationContext()).downloadAttachMent(
                      attach);
                }
              } catch (Exception e) {
                Log.v("attahment", "没有附件下载");
              }
            } catch (IOException e) {
              e.printStackTrace();
              Log.v("AnnounceMent", "获取AnnounceMentContent 失败");
              return false;
            }

            return true;
          }
        });

  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getAnnounceId() {
    return announceId;
  }

  public void setAnnounceId(String announceId) {
    this.announceId = announceId;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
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

  public String getIdentify() {
    return identify;
  }

  public void setIdentify(String identify) {
    this.identify = identify;
  }

}
