/*
 * Keeps the user's favorite bus stop groups in one JSON file, bus_group.json, inside a BusGroup
 * folder under the app's private files directory. The file holds an array of group objects, each
 * with a group_name and a group_list array of stop entries carrying type, Userid, name, routeID
 * and goback. Every method is static and keeps no fields: it rebuilds the path, reads the whole
 * file into a string, parses it with org.json, changes the array in memory and rewrites the whole
 * file, so the file itself is the only shared state between calls. Most methods test whether the
 * folder exists, not the file, and the create and save methods make the folder and seed the first
 * group when it is missing. Failures are printed and swallowed, so callers see them only as a
 * false or null result or an unchanged file.
 */
package com.galmebex.bus.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.galmebex.favorite.FavoriteSQLite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 用來保存/操作"我的最愛"群組資料的檔案類
 */
public class BusGroup_Filemanager {

	// 檢查 我的最愛 群組名稱
    // true，有資料
    // false，無資料
    public static boolean checkBusGroup(Context mContext)
    {
        // The existence test below checks this folder path, not the JSON file; the file name is
        // joined to the folder only when reading.
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);
        boolean check_result = false;

        // When the folder exists but the file does not, the reader throws FileNotFoundException
        // and the builder stays empty. Parsing that empty text then throws JSONException, so the
        // method returns false.
        if (group_file.exists()) {
            // 讀取檔案，回傳所有我的最愛資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                // Lines are joined with no separator. JSON still parses, because line breaks
                // between tokens are only whitespace, and this class writes each array on a single
                // line anyway.
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                total_list = new JSONArray(stringBuilder.toString());
                // True as soon as one group exists, even when every group_list is empty. For
                // example, the single empty default group gives true, while the [] left after
                // deleting every group gives false.
                if (total_list.length() > 0)
                    check_result = true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return check_result;
    }

    // checkBusGroup, search busstop
    public static boolean checkBusGroup(Context mContext, String routeID, String goBack, String stopZh)
    {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);
        boolean check_result = false;

        if (group_file.exists()) {
            // 讀取檔案，回傳所有我的最愛資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                total_list = new JSONArray(stringBuilder.toString());

                // Every group is scanned, so the stop counts as saved if it appears in any group.
                for ( int i=0; i<total_list.length(); i++ )
                {
                    for ( int j=0; j<total_list.getJSONObject(i).getJSONArray("group_list").length(); j++ )
                    {
                        // All three of name, routeID and goback must match as strings. A stop with
                        // the same name and route in the other direction, with a different goback,
                        // does not count.
                        if ( total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("name").equals(stopZh) &&
                             total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("routeID").equals(routeID) &&
                             total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("goback").equals(goBack))
                        {
                            check_result = true;
                            // The break leaves only the inner loop. The outer loop keeps scanning
                            // the other groups, but check_result stays true once it has been set.
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // A group without group_list, or an entry missing one of the three keys, throws
                // here and ends the scan with whatever result was reached before it.
                e.printStackTrace();
            }
        }

        return check_result;
    }


    // 從資料庫抓取所有最愛站牌，當最愛群組檔案不存在時，用JSONArray的方式存到手機，當成一個 "預設群組" 存起來
    public static void createDefaultBusGroup(Context mContext, FavoriteSQLite fsq, boolean delete_lastGroup) {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        // The member id stored under userid is stamped into each entry as Userid, and falls back
        // to guest when none is saved.
        SharedPreferences sp = mContext.getSharedPreferences("MemberID", Context.MODE_PRIVATE);
        String member_id = sp.getString("userid", "guest");
        File group_file = new File(file_path);

        // The database is read only when the folder is first created. If the folder already
        // exists, favorites are not imported again.
        if (!group_file.exists()) {
            group_file.mkdirs();
            try {
                JSONArray result = new JSONArray();
                JSONArray group_list = new JSONArray();

                // With a null fsq the file is still written, holding one empty default group.
                if ( fsq != null ) {
                    Cursor cursor = fsq.getFavoriteAll();
                    try {
                        int rows_num = cursor.getCount();
                        if (rows_num != 0) {
                            // moveToFirst followed by one moveToNext per row walks exactly
                            // rows_num rows. The finally block closes the cursor even if reading a
                            // column throws.
                            cursor.moveToFirst();
                            for (int i = 0; i < rows_num; i++) {
                                // 搜尋所有"busstop"類別的最愛清單
                                if (cursor.getString(7) != null) {
                                    JSONObject new_object = new JSONObject();
                                    new_object.put("type", "busstop")
                                            .put("Userid", member_id)
                                            .put("name", cursor.getString(9))
                                            .put("routeID", cursor.getString(7))
                                            .put("goback", cursor.getString(8));

                                    group_list.put(new_object);
                                }
                                cursor.moveToNext();
                            }
                        }
                    } catch (Exception ex) {
                        // A failure while reading rows keeps the entries gathered so far, and
                        // those entries are still written to the file below.
                        ex.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }

                JSONObject group_object = new JSONObject();
                // Every imported favorite goes into one group named 預設群組. setBusGroupbyGet writes
                // the same default name when the content it gets is near empty.
                group_object.put("group_name", "預設群組")
                        .put("group_list", group_list);

                result.put(group_object);

                FileWriter out = new FileWriter(new File(file_path, file_name));
                out.write(result.toString());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if ( delete_lastGroup ) {
            // 把裡面的內容全部清除，只留下 "預設群組"
            JSONArray result = new JSONArray();
            // Reset path: the existing file is replaced by a single empty default group. This
            // drops all groups and stops, and nothing is read from the database.
            JSONObject group_object = new JSONObject();
            JSONArray group_list = new JSONArray();

            try {
                group_object.put("group_name", "預設群組")
                        .put("group_list", group_list);

                result.put(group_object);
                FileWriter out = new FileWriter(new File(file_path, file_name));
                out.write(result.toString());
                out.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    // 建立最愛群組檔案，並且新增空的最愛群組資料
    public static void createBusGroup(Context mContext, String group_name)
    {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        // On first use the new group becomes the only group; otherwise it is appended after the
        // existing groups.
        if (!group_file.exists()) {
            group_file.mkdirs();
            try {
                JSONArray result = new JSONArray();
                JSONArray group_list = new JSONArray();

                JSONObject group_object = new JSONObject();
                group_object.put("group_name", group_name)
                        .put("group_list", group_list);

                result.put(group_object);

                FileWriter out = new FileWriter(new File(file_path, file_name));
                out.write(result.toString());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {

            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                // If the file is missing or cannot be parsed, the JSONException skips the write
                // below, so the new group is not saved and the old content is left as it was.
                total_list = new JSONArray(stringBuilder.toString());

                JSONArray group_list = new JSONArray();
                JSONObject group_object = new JSONObject();
                group_object.put("group_name", group_name)
                        .put("group_list", group_list);

                // No check is made for an existing group with the same name, so a duplicate name
                // can be appended. RenameBusGroup, deleteBusGroup, saveBusGroup, removeBusGroup
                // and insertBusGroup then act on every group with that name.
                total_list.put(group_object);

                try {
                    Log.d("","saveBusGroup second : " + total_list.toString());
                    FileWriter out = new FileWriter(new File(file_path, file_name));
                    out.write(total_list.toString());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 重新命名指定的最愛群組
    public static void RenameBusGroup(Context mContext, String old_group_name, String new_group_name) {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        // When the folder is absent, nothing is read or written.
        if (group_file.exists()) {

            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                total_list = new JSONArray(stringBuilder.toString());

                for (int i=0; i<total_list.length(); i++) {

                    // Every group whose name matches is renamed. When none match, the file is
                    // rewritten with unchanged content.
                    if ( old_group_name.equals(total_list.getJSONObject(i).getString("group_name")) ) {
                        total_list.getJSONObject(i).put("group_name", new_group_name);
                    }
                }

                // The write sits inside the JSON try block. A parse failure therefore skips it and
                // leaves the file as it was rather than emptying it, and the same holds for the
                // other read-modify-write methods.
                try {
                    FileWriter out = new FileWriter(new File(file_path, file_name));
                    out.write(total_list.toString());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 刪除指定的最愛站牌群組
    public static void deleteBusGroup(Context mContext, String delete_group_name) {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        if (group_file.exists()) {

            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                // Deletion copies the groups to keep into a new array instead of removing them in
                // place, so indexes do not shift during the loop.
                JSONArray result = new JSONArray();
                total_list = new JSONArray(stringBuilder.toString());

                for (int i=0; i<total_list.length(); i++) {
                    // Every group with the given name is dropped, including the default group if
                    // its name is passed. Deleting the last group leaves [], which
                    // checkBusGroup(Context) then reports as false.
                    if ( !delete_group_name.equals(total_list.getJSONObject(i).getString("group_name")) ) {
                        result.put(total_list.getJSONObject(i));
                    }
                }

                try {
                    FileWriter out = new FileWriter(new File(file_path, file_name));
                    out.write(result.toString());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 將新的群組排列寫入檔案中
    public static void sortBusGroup(Context mContext, JSONArray new_grouplist) {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        if (group_file.exists()) {

            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // The caller's array replaces the file wholesale, with no checks on its content.
                // It must therefore already hold every group, each with its group_name and
                // group_list, in the wanted order.
                FileWriter out = new FileWriter(new File(file_path, file_name));
                out.write(new_grouplist.toString());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 新增站牌資料到指定群組，檔案不存在時先建立
    public static void saveBusGroup(Context mContext, String group_names, JSONObject bus_object) {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        // With no folder, bus_object becomes the sole entry of a new group named group_names,
        // stored exactly as passed.
        if (!group_file.exists()) {
            group_file.mkdirs();
            try {
                JSONArray result = new JSONArray();
                JSONArray group_list = new JSONArray();
                group_list.put(bus_object);

                JSONObject group_object = new JSONObject();
                group_object.put("group_name", group_names)
                            .put("group_list", group_list);

                result.put(group_object);

                Log.d("saveBusGroup", "first : " + result.toString());

                FileWriter out = new FileWriter(new File(file_path, file_name));
                out.write(result.toString());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                // An unreadable or missing file makes this parse throw, so the stop is not saved.
                total_list = new JSONArray(stringBuilder.toString());

                for (int i=0; i<total_list.length(); i++) {

                    // The stop is appended to every group with that name; if no group matches, it
                    // is not stored anywhere. There is no duplicate check, so saving the same stop
                    // twice stores it twice.
                    if ( group_names.equals(total_list.getJSONObject(i).getString("group_name")) )
                        total_list.getJSONObject(i).getJSONArray("group_list").put(bus_object);
                }

                try {
                    Log.d("saveBusGroup","sssss : " + total_list.toString());
                    FileWriter out = new FileWriter(new File(file_path, file_name));
                    out.write(total_list.toString());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 用來儲存指定群組的站牌排序結果，將新的群組排列寫入檔案中
    public static void sortBusGroup(Context mContext, String group_names, JSONArray sort_group_list)
    {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        if (group_file.exists()) {

            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                // Incoming items carry stopZh, routeID and goBack keys. They are rewritten into
                // the stored name, routeID and goback form, with type busstop and the current
                // Userid.
                JSONArray new_list = new JSONArray();
                SharedPreferences sp = mContext.getSharedPreferences("MemberID", Context.MODE_PRIVATE);
                String member_id = sp.getString("userid", "guest");
                // 先依據這次的排序結果，取出資料放到新的Array裡
                for (int k=0; k<sort_group_list.length(); k++) {
                    // The order of sort_group_list becomes the group's order: incoming [C, A, B]
                    // is stored as C, A, B. The old list is replaced entirely, so any stop left
                    // out of the input is removed from the group.
                    JSONObject new_object = new JSONObject();
                    new_object.put("type" , "busstop")
                            .put("Userid", member_id)
                            .put("name", sort_group_list.getJSONObject(k).getString("stopZh"))
                            .put("routeID", sort_group_list.getJSONObject(k).getString("routeID"))
                            .put("goback", sort_group_list.getJSONObject(k).getString("goBack"));

                    new_list.put(new_object);
                }

                // Because new_list is built first, a missing key in the input throws before the
                // file is parsed or rewritten.
                total_list = new JSONArray(stringBuilder.toString());

                for (int i=0; i<total_list.length(); i++) {

                    if ( group_names.equals(total_list.getJSONObject(i).getString("group_name")) ) {
                        total_list.getJSONObject(i).put("group_list", new_list);
                        // Because of the break, only the first group with this name gets the new
                        // list.
                        break;
                    }
                }

                try {
                    FileWriter out = new FileWriter(new File(file_path, file_name));
                    out.write(total_list.toString());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    // 從指定群組移除站牌資料
    public static void removeBusGroup(Context mContext, String group_names, JSONObject bus_object)
    {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        if ( group_file.exists() ) {
            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                total_list = new JSONArray(stringBuilder.toString());
                Log.d("","aaaa1  " + total_list.toString());
                for ( int i=0; i<total_list.length(); i++ ) {
                    // 先找到要填入資料的群組名稱
                    if ( group_names.equals(total_list.getJSONObject(i).getString("group_name"))) {
                        // Filtering keeps every entry that differs from bus_object in at least one
                        // of goback, name and routeID. All exact matches are removed, duplicates
                        // included.
                        JSONArray temp = new JSONArray();
                        // if 相同 goback,name,routeID的號碼，就跳過，然後再放到 temp裡，最後把 group_list移除掉，再放新的 temp去
                        for ( int j=0; j<total_list.getJSONObject(i).getJSONArray("group_list").length(); j++ )
                        {
                            // 傳入的資料使用 stopZh / goBack 欄位
                            if(bus_object.has("stopZh")){
                                // Example: bus_object {stopZh: X, goBack: "1", routeID: R} drops
                                // the entry {name: X, goback: "1", routeID: R} but keeps {name: X,
                                // goback: "0", routeID: R}.
                                if ( !total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("goback").equals(bus_object.getString("goBack")) ||
                                        !total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("name").equals(bus_object.getString("stopZh")) ||
                                        !total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("routeID").equals(bus_object.getString("routeID")))
                                {
                                    temp.put(total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j));
                                }
                            }
                            // 傳入的資料使用群組檔案的 name / goback 欄位
                            else {
                                // Here bus_object is compared by its own goback and name keys.
                                // Entries read back from the file can therefore be passed in
                                // unchanged.
                                if ( !total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("goback").equals(bus_object.getString("goback")) ||
                                        !total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("name").equals(bus_object.getString("name")) ||
                                        !total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j).getString("routeID").equals(bus_object.getString("routeID")))
                                {
                                    temp.put(total_list.getJSONObject(i).getJSONArray("group_list").getJSONObject(j));
                                }
                            }
                        }

                        // The group keeps its position in the array; only its group_list is
                        // swapped for the filtered copy.
                        total_list.getJSONObject(i).remove("group_list");
                        total_list.getJSONObject(i).put("group_list", temp);
                    }
                }
                try {
                    Log.d("","check_result_1 : " + total_list.toString());
                    FileWriter out = new FileWriter(new File(file_path, file_name));
                    out.write(total_list.toString());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 把站牌插入到指定群組的指定位置，再按照新的排列方式儲存
    public static void insertBusGroup(Context mContext, String group_names, JSONObject bus_object, int position)
    {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        if ( group_file.exists() ) {
            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONArray total_list;
            try {
                // 先建立最後要新增回去的最愛資料
                JSONObject insert_object = new JSONObject();

                SharedPreferences sp = mContext.getSharedPreferences("MemberID", Context.MODE_PRIVATE);
                String member_id = "guest";
                // member_id stays guest when no userid is saved.
                member_id = sp.getString("userid", member_id);

                // The incoming object's routeID, goBack and stopZh are converted to the stored
                // form. This makes the inserted entry match what sortBusGroup and
                // createDefaultBusGroup write.
                insert_object.put("routeID" , bus_object.getString("routeID"))
                        .put("goback", bus_object.getString("goBack"))
                        .put("name", bus_object.getString("stopZh"))
                        .put("type", "busstop")
                        .put("Userid", member_id);

                total_list = new JSONArray(stringBuilder.toString());

                for (int i=0; i<total_list.length(); i++) {
                    // 先找到要填入資料的群組名稱
                    if ( group_names.equals(total_list.getJSONObject(i).getString("group_name")) )
                    {
                        // 撈出指定群組的資料
                        JSONArray temp = total_list.getJSONObject(i).getJSONArray("group_list");
                        JSONArray grouplist_result = new JSONArray();

                        // Example with list [A, B, C] and position 1: the loop yields A, B, B, C,
                        // and the put below turns index 1 into X, giving A, X, B, C. With position
                        // 0 the result is X, A, B, C. With position equal to the length, 3,
                        // nothing is doubled and the put appends, giving A, B, C, X.
                        for ( int j=0; j<temp.length(); j++ ) {
                            // 逐一把原始群組資料放到新的 result裡
                            grouplist_result.put(temp.getJSONObject(j));
                            // 在指定位置放兩次，就能把原本的東西往後推一個名額
                            if ( j == position )
                                grouplist_result.put(temp.getJSONObject(j));
                        }

                        // 用新資料覆蓋指定位置上重複的那一筆
                        grouplist_result.put(position, insert_object);

                        // Every group with the matching name receives the insert.
                        total_list.getJSONObject(i).remove("group_list");
                        total_list.getJSONObject(i).put("group_list", grouplist_result);
                    }
                }
                try {
                    Log.d("","check_result_2 : " + total_list.toString());
                    FileWriter out = new FileWriter(new File(file_path, file_name));
                    out.write(total_list.toString());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    // 回傳現在手機裡所有的我的最愛資料
    public static JSONArray getBusGroup(Context mContext)
    {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        // Returns null when the folder is missing or the content cannot be parsed, including a
        // folder that holds no file, so callers must handle null. An empty [] comes back as an
        // empty array.
        if (group_file.exists()) {

            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                return new JSONArray(stringBuilder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // 回傳現在手機裡所有的我的最愛資料
    public static JSONArray getBusGroup_sync(Context mContext)
    {
        // Same read and parse as getBusGroup, with the same null result for a missing folder or
        // bad content.
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        if (group_file.exists()) {

            // 讀取檔案，回傳所有我的最愛站牌資料
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                return new JSONArray(stringBuilder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // 把抓到的資料存到 .json 檔案中
    public static void setBusGroupbyGet(Context mContext, String get_content)
    {
        String file_path = mContext.getFilesDir() + "/BusGroup/";
        String file_name = "bus_group.json";
        File group_file = new File(file_path);

        // Unlike the other methods, this one writes even when the folder already exists, replacing
        // the whole file.
        if (!group_file.exists()) {
            group_file.mkdirs();

        }

        try {
            // Opening the FileWriter empties the file before the content is checked, so the old
            // groups are gone in both branches.
            FileWriter out = new FileWriter(new File(file_path, file_name));

            // 代表連 "預設群組" 都沒有，建立空的預設群組資料
            if (get_content.length() < 10) {
                // Content shorter than 10 characters, such as "[]" (2) or "null" (4), is treated
                // as holding no group, and one empty 預設群組 group is written in its place.
                JSONArray result = new JSONArray();
                JSONArray group_list = new JSONArray();

                JSONObject group_object = new JSONObject();
                try {
                    group_object.put("group_name", "預設群組")
                            .put("group_list", group_list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                result.put(group_object);
                out.write(result.toString());
                out.close();
            } else {
                // Content of 10 characters or more is written verbatim without parsing. Malformed
                // text is stored as is, and later calls to getBusGroup return null for it.
                out.write(get_content);
                out.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes file_content to file_name inside file_path, replacing any old content. The folder
     * must already exist: otherwise FileWriter throws an IOException, which is only printed.
     */
    public static void write_File(Context mContext, String file_name, String file_content, String file_path)
    {

        try {
            FileWriter out = new FileWriter(new File(file_path, file_name));
            out.write(file_content);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads file_name from file_path and returns its lines joined with no separator. A missing or
     * unreadable file gives whatever text was read before the failure, which is an empty string if
     * nothing was read.
     */
    public static String read_File(Context mContext, String file_name, String file_path)
    {
        // 讀取檔案，回傳檔案內容
        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(file_path, file_name)));
            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }
}
