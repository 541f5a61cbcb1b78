/*
 * Turns the JSON content of a push message into a list of typed items. parseRemoteModel reads the
 * top-level alert and data object, walks the keys of data, and passes each recognised key to a
 * parse2* factory, which only wraps its arguments in the matching type. One message can yield
 * several items, and a ModuleContent is added when no key produces one.
 */
package com.selnotro.push.cubeparser;

import android.util.Log;

import com.selnotro.push.cubeparser.type.AnnounceMent;
import com.selnotro.push.cubeparser.type.MdmContent;
import com.selnotro.push.cubeparser.type.ModuleContent;
import com.selnotro.push.cubeparser.type.SystemConent;
import com.selnotro.push.cubeparser.type.cmd.Command;
import com.selnotro.push.cubeparser.type.cmd.DownloadCommand;
import com.selnotro.push.cubeparser.type.cmd.ResetCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Delayed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析Push传过来的Content内容
 */
public class PushContentParser {

  /**
   * Requires badge, alert, data and data.recordId. If any is missing or of the wrong type, the
   * JSONException is caught below and an empty list is returned. Every item gets the same
   * recordId.
   */
  public static List<Delayed> parseRemoteModel(String content) {

    List<Delayed> cubeList = new ArrayList<Delayed>();

    try {
      JSONObject root = new JSONObject(content);
      // "badge" must be present, otherwise the whole message is rejected
      root.getInt("badge");
      String alert = root.getString("alert");
      String sort = null;
      String announceTitle = null;
      JSONObject data = root.getJSONObject("data");
      String recordId = data.getString("recordId");

      // Keys are handled in the order data.keys() yields them. Keys other than command,
      // announcement, module and mdm, such as recordId or warningId, add nothing. A message with
      // both announcement and module keys adds one item for each.
      Iterator<String> items = data.keys();

      // alert is "sort：title" or just the title
      if (alert != null && alert.contains("：")) {
        // Splits on the full-width colon. "A：B：C" gives sort "A" and title "B", and anything after
        // the second colon is dropped. "A：" gives an empty title.
        sort = alert.split("：", -1)[0];
        announceTitle = alert.split("：", -1)[1];
      } else {
        announceTitle = alert;
      }
      while (items.hasNext()) {
        String key = items.next();
        if ("command".equals(key)) {
          Command cmd = parse2Command(data.getString(key), recordId, data);
          // parse2Command returns null for command names it does not know, so such commands are
          // dropped rather than added.
          if (cmd != null) {
            cubeList.add(cmd);
          }

        } else if ("announcement".equals(key)) {
          // This branch also reads data.module. If that key is absent, getString throws and the
          // whole message returns the empty list.
          cubeList.add(parse2AnnounceMent(data.getString("announcement"),
              announceTitle, sort,
              data.getString("module"), recordId));

        } else if ("module".equals(key)) {
          // For the announcement module, the announcement id goes into the warningId slot of
          // ModuleContent. When data has no announcement key, the catch falls back to the
          // three-argument form.
          if ("com.foss.announcement".equals(data.getString("module"))) {
            try {
              cubeList.add(parse2ModuleContent(data.getString("module"),
                  announceTitle,
                  recordId, data.getString("announcement")));
            } catch (Exception e) {
              Log.e("parse_module_Announce_tag", "解析系统发送公告");
              cubeList.add(parse2ModuleContent(data.getString("module"),
                  announceTitle, recordId));
            }

          } else if ("com.zaldara.warning".equals(data.getString("module"))) {
            try {
              String warningId = data.getString("warningId");
              cubeList.add(parse2ModuleContent(data.getString("module"),
                  announceTitle,
                  recordId, warningId));
            } catch (Exception e) {
              Log.e("parse_module_Announce_tag", "解析系统发送公告");
              cubeList.add(parse2ModuleContent(data.getString("module"),
                  announceTitle, recordId));
            }

          } else {
            cubeList.add(parse2ModuleContent(data.getString("module"),
                announceTitle, recordId));
          }
        } else if ("mdm".equals(key)) {
          // Unlike the other branches, mdm items get the full alert text, not the part after the
          // colon.
          cubeList.add(parse2MdmContent(alert, data.getString("mdm"),
              recordId));
        }
      }

      // With no recognised key, for example data holding only recordId, the fallback item uses the
      // literal sort shown here and the alert title as content.
      if (cubeList.size() == 0) {
        cubeList.add(new ModuleContent("系统", announceTitle, recordId));
      }
      return cubeList;
    } catch (JSONException e1) {
      e1.printStackTrace();
      // Collections.emptyList() is immutable, so callers must not add to the list returned on
      // failure.
      return Collections.emptyList();
    }
  }

	/**
	 * Matching trims cmd, but the untrimmed value is stored in the command. For download,
	 * optString yields an empty string when downloadUrl or fileName is absent.
	 */
	public static Command parse2Command(String cmd, String recordId, JSONObject object) {
		if ("reset".equals(cmd.trim())) {
			return new ResetCommand(cmd, recordId);
		} else if ("download".equals(cmd.trim())) {
			return new DownloadCommand(cmd, recordId, object.optString("downloadUrl"), object.optString("fileName"));
		}
		return null;
	}

	public static ModuleContent parse2ModuleContent(String sort, String content, String recordId) {
		return new ModuleContent(sort, content, recordId);

	}

	public static ModuleContent parse2ModuleContent(String sort, String content, String recordId, String warningId) {

		return new ModuleContent(sort, content, recordId, warningId);
	}

	public static ModuleContent parse2ModuleContent(String sort, String content, String recordId, String title, String publishDate) {
		return new ModuleContent(sort, content, recordId, title, publishDate);

	}

	public static AnnounceMent parse2AnnounceMent(
			String announceId, String title, String sort, String identify, String recordId) {
		return new AnnounceMent(announceId, title, sort, identify, recordId);
	}

	public static MdmContent parse2MdmContent(String content, String mdm, String recordId) {
		return new MdmContent(content, mdm, recordId);
	}

	public static SystemConent parse2SystemConent(String sort, String content, String recordId) {
		return new SystemConent(sort, content, recordId);
	}

}
