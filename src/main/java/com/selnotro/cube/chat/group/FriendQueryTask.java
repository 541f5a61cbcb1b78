/*
 * Loads all groups with their users in the background, shows an optional progress dialog
 * meanwhile, and passes the groups, sorted by name, to the IM model manager. When the manager
 * calls back, the task broadcasts a model-change intent. A further background task then empties
 * the five group, user and relationship tables and writes the groups, users and group-user links
 * back. Flags set before execute decide how the dialog behaves, and stopped, set from the back
 * key, makes onPostExecute drop the result.
 */
package com.selnotro.cube.chat.group;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import com.activeandroid.Application;
import com.selnotro.push.model.CommonGroupModel;
import com.selnotro.push.model.CommonUserModel;
import com.selnotro.push.model.GURelationship;
import com.selnotro.push.model.GroupModel;
import com.selnotro.push.model.IMModelManager;
import com.selnotro.push.model.SharedGroupModel;
import com.selnotro.push.model.SharedUserModel;
import com.selnotro.push.model.UserModel;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 查询群组与好友asyncTask
 */
public class FriendQueryTask extends AsyncTask<String, Integer, List<GroupModel>> {

	/**
	 * Either passed in or created in onPreExecute. onPostExecute dismisses it if it is still
	 * showing.
	 */
	public ProgressDialog progressDialog;
	public boolean setlandtab = false;
	protected Context context;
	protected String prompt;
	protected boolean alertResultNull = false;
	protected boolean showProgressDialog = true;
	/**
	 * When true, which is the default, the back key is consumed while the dialog is up, so the
	 * user cannot cancel the task that way.
	 */
	protected boolean lockScreen = true;
	/**
	 * Set by the back key when lockScreen is false, after which onPostExecute skips all result
	 * handling. Nothing shown here stops doInBackground itself.
	 */
	protected boolean stopped = false;
	protected boolean needProgressDialog = true;
	
	private Map<String,List<UserModel>> userListMap = new HashMap<String,List<UserModel>>();


	public FriendQueryTask(Context context, String prompt) {
		this.context = context;
		this.prompt = prompt;
	}

	public FriendQueryTask(Context context) {
		this.context = context;
	}
	
	/**
	 * onPreExecute does not show a dialog passed here. It only gets a back-key listener, and only
	 * when needProgressDialog is false.
	 */
	public FriendQueryTask(Context context,ProgressDialog progressDialog){
		this.progressDialog = progressDialog;
		this.context = context;
	}

	public FriendQueryTask(Context context, boolean alertResultNull) {
		this(context);
		this.alertResultNull = alertResultNull;
	}

	@Override
	protected void onPreExecute() {
		if (!needProgressDialog) {
			doPreExecuteWithoutDialog();
		} else {
			if (showProgressDialog && progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle("提示");
				if (prompt == null){
					progressDialog.setMessage("请稍候...");
				}
				else
					progressDialog.setMessage(prompt);

				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// With the screen unlocked, the method returns false, so the dialog still
						// handles the back key in its usual way.
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							if (lockScreen)
								return true;
							try {
								stopped = true;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						return false;
					}
				});
				progressDialog.setIndeterminate(false);
				doPreExecuteBeforeDialogShow();
				progressDialog.show();
			}
		}
	}

	@Override
	protected void onPostExecute(List<GroupModel> result) {
		// context may be the Application or an Activity (which the progress dialog needs); the
		// Application is reached through getApplicationContext().
		Application application = (Application) context.getApplicationContext();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (!stopped) {
			super.onPostExecute(result);

			// A null or empty list changes nothing beyond dismissing the dialog.
			if (result != null && result.size() != 0) {
				Log.e("queryFriends","获取好友列表成功");
				Collections.sort(result,new SortByName());	
				IMModelManager.instance().init(result, new IMModelManager.CallBack() {
					
					@Override
					public void call(List<GroupModel> groupModels) {
						FriendQueryTask.this.context.sendBroadcast(new Intent("amp_push.model.change"));
						new AsyncTask<String, Integer, String>(){
	
							@Override
							protected String doInBackground(String... arg0) {
								// The tables are emptied before the rewrite, so afterwards the
								// database holds only the groups from this result.
								SharedGroupModel.delete(application, SharedGroupModel.class);
								CommonGroupModel.delete(application, CommonGroupModel.class);
								SharedUserModel.delete(application, SharedUserModel.class);
								CommonUserModel.delete(application, CommonUserModel.class);
								GURelationship.delete(application, GURelationship.class);
								Map<String,List<UserModel>> userMap = new HashMap<String,List<UserModel>>();
								// Groups sharing a code leave only the last group's user list in
								// userMap, so users of the earlier group get no rows or links.
								for (GroupModel g : groupModels) {
									userMap.put(g.getGroupCode(), g.getList());
									g.setId(null);
									g.saveDB();
								}
								
								Executors.newFixedThreadPool(10);
								Iterator<Map.Entry<String, List<UserModel>>>entries = userMap.entrySet().iterator();
								while (entries.hasNext()) {
									Map.Entry<String, List<UserModel>> entry = entries.next();
									synchronized(entry.getValue()){
										// Each user in a group yields one user row and one link
										// row. A group g with 3 users gives 3 of each, and a user
										// who belongs to two groups is saved twice, with one link
										// per group.
										for (int i = 0; i < entry.getValue().size();i++) {
											UserModel user = entry.getValue().get(i);
											user.setId(null);
											user.saveDB();
											GURelationship gur = new GURelationship(context);
											gur.setGroupCode(entry.getKey());
											gur.setId(null);
											gur.setUserJid(user.getJid());
											gur.saveDB();
										}
									}
								}
								
								Log.e("INSERT_DB_TAG", "insert end");
								return null;
							}
							
						}.execute();
					}
				});	
			}
		}
	}

	class SortByName implements Comparator {
		public int compare(Object o1, Object o2) {

			// The Chinese-locale collator orders names by that locale's rules instead of by char
			// code. A new instance is fetched for every comparison.
			Collator cmp = Collator.getInstance(Locale.CHINA);

			GroupModel g1 = (GroupModel) o1;
			GroupModel g2 = (GroupModel) o2;

			return cmp.compare(g1.getGroupName(), g2.getGroupName());
		}
	}

	public void doPreExecuteBeforeDialogShow() {
	}

	/**
	 * Used when no dialog is created. A supplied dialog only gets a back-key handler, and unlike
	 * the one in onPreExecute, this handler also dismisses the dialog itself.
	 */
	public void doPreExecuteWithoutDialog() {
		if (progressDialog != null) {
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						if (lockScreen) {
							return true;
						}
						try {
							stopped = true;
							dialog.dismiss();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					return false;
				}
			});
		}
	}

	public void setShowProgressDialog(boolean showProgressDialog) {
		this.showProgressDialog = showProgressDialog;
	}

	public void setNeedProgressDialog(boolean needProgressDialog) {
		this.needProgressDialog = needProgressDialog;
	}

	public void setLockScreen(boolean lockScreen) {
		this.lockScreen = lockScreen;
	}

	@Override
	protected List<GroupModel> doInBackground(String... params) {
		// Runs off the UI thread. As in onPostExecute, the Application comes from context.
		return ((Application) context.getApplicationContext()).queryAllGroup();
	}


}
