/*
 * Cordova plugin that lets JavaScript run a SQL string on the app's local SQLite database and get
 * back the rows. The "executeQuery" action gets the database from the Application's local database
 * manager. It turns each row into a JSON object keyed by column name and collects the objects into
 * an array. It then returns the array through the success or error callback.
 */
package com.selnotro.cube;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.Application;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDBPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i("_KKK_","action is "+action);
        if("executeQuery".equals(action)) {
            // The first argument is the full SQL text, and it is passed to rawQuery with no bind
            // arguments.
            String sql = args.getString(0);
            JSONArray jsons = new JSONArray();
            Application application = (Application) this.cordova.getActivity().getApplication();
            SQLiteDatabase db = application.getLocalDataBaseManager().getDB();
            Cursor cursor = null;
            try{
                cursor = db.rawQuery(sql, null);


                // Every column is read with getString, so numeric values reach JavaScript as
                // strings. For example, a row with id 5 and name "a" becomes
                // {"id":"5","name":"a"}.
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject();
                    String[] columnNames = cursor.getColumnNames();
                    for (int i = 0;i<columnNames.length;i++){
                        String columnName = columnNames[i];
                        int columnIndex = cursor.getColumnIndex(columnName);
                        json.put(columnName,cursor.getString(columnIndex));
                    }
                    jsons.put(json);
                }
                cursor.close();
            }catch(Exception e) {
                if (cursor != null) cursor.close();
                callbackContext.error(e.getMessage());
                return true;
            }
            // echo only reports success when at least one row was read, so a query that returns no
            // rows reaches JavaScript through the error callback.
            echo(jsons, callbackContext);
        }
        // Any other action also returns true, but no callback is answered for it.
        return true;
    }

    private void echo(JSONArray message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Checks for a table by looking for a sqlite_master row of type table with the given name,
     * which is passed as a bound parameter. It returns true when at least one such row exists.
     */
    private boolean tableIsExist(String tableName){
        Application application = (Application) this.cordova.getActivity().getApplication();
        SQLiteDatabase db = application.getLocalDataBaseManager().getDB();
        String sql = "select * from  sqlite_master where type='table' and name=?";
        Cursor cursor = db.rawQuery(sql, new String[]{tableName});
        int count = cursor.getCount();
        cursor.close();
        return count>0?true:false;
    }
}
