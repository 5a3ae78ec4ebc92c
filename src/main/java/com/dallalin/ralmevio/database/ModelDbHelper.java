/*
 * Stores records of models in a single SQLite table named model and converts rows to and from
 * ModelInfo objects. SQLiteOpenHelper calls onCreate to build the table the first time the
 * database is opened. The other methods take an already opened SQLiteDatabase from the caller, so
 * opening, closing and transactions are left to the caller. Each row gets its own dataID from the
 * autoincrement key, while modelID is the model's own number and has no unique constraint, so
 * inserting the same model twice gives two rows. Reads also build a preview image path from the
 * model directory and the id.
 */
package com.dallalin.ralmevio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.model.ModelInfo;

import java.util.ArrayList;

/**
 * model数据表的操作管理类，继承SQLiteOpenHelper类
 */
public class ModelDbHelper extends SQLiteOpenHelper {


    public ModelDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                         int version) {
        super(context, name, factory, version);
    }

    /**
     * 在model表中执行插入语句，向表中插入数据
     */
    public void insertModel(SQLiteDatabase db, ModelInfo info){
        // Every field is put as a string. The INTEGER column affinity makes SQLite store numeric
        // text such as "3" as a number. The row id or -1 that insert returns is not used, so a
        // failed insert, such as a null name against NOT NULL, does not reach the caller as an
        // exception.
        ContentValues values=new ContentValues();
        values.put("modelID",String.valueOf(info.getModelId()));
        values.put("name", info.getName());
        values.put("author",info.getAuthor());
        values.put("version", String.valueOf(info.getVersion()));
        values.put("isVoice", String.valueOf(info.getIsVoice()));
        values.put("isMessage", String.valueOf(info.getIsMessage()));
        db.insert("model", null, values);
    }
    /**
     * 在model表中执行插入语句，向表中插入默认模型
     */
    public void insertDefaultModel(SQLiteDatabase db){
        // Adds a fixed entry with modelID 8 and both flags set to 1. Nothing checks whether that
        // model is already present, so each call adds another row.
        ContentValues values=new ContentValues();
        values.put("modelID","8");
        values.put("name", "缇米");
        values.put("author","300大作战");
        values.put("version", "1");
        values.put("isVoice", "1");
        values.put("isMessage", "1");
        db.insert("model", null, values);
    }
    /**
     * 在model表中执行删除语句，从表中删除指定数据
     */
    public void deleteModel(SQLiteDatabase db, Integer modelId){
        // Removes every row whose modelID matches, duplicates included. A null modelId gives the
        // clause "modelID = null", which matches no row.
        db.delete("model", "modelID = " + modelId, null);
    }
    /**
     * 在model表中执行查询语句，从表中返回查询结果集
     */
    public ModelInfo queryModel(SQLiteDatabase db, String modelId){
        // If no row matches, the ModelInfo is returned as constructed, with none of its setters
        // called. If several rows share the id, each one overwrites the fields in turn, so the
        // last row the cursor returns wins.
        ModelInfo info = new ModelInfo();
        Cursor cursor=db.query("model", null, "modelID=?", new String[]{String.valueOf(modelId)}, null, null,"modelID asc");
        while (cursor.moveToNext()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("modelID"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String author = cursor.getString(cursor.getColumnIndex("author"));
            Integer version = cursor.getInt(cursor.getColumnIndex("version"));
            Integer isVoice=cursor.getInt(cursor.getColumnIndex("isVoice"));
            Integer isMessage=cursor.getInt(cursor.getColumnIndex("isMessage"));
            info.setModelId(Integer.toString(id));
            info.setName(name);
            info.setAuthor(author);
            info.setVersion(Integer.toString(version));
            info.setIsVoice(Integer.toString(isVoice));
            info.setIsMessage(Integer.toString(isMessage));
            // For id 8, the preview path is the model directory followed by "8/8.jpg".
            info.setPreview(AppConfig.getModelDir() + Integer.toString(id) + "/"+Integer.toString(id) + ".jpg");
        }
        cursor.close();
        return info;
    }

    /**
     * 在model表中执行查询语句，从表中返回所有的数据结果集
     */
    public ArrayList<ModelInfo> queryAllModels(SQLiteDatabase db) {
        ArrayList<ModelInfo> infos = new ArrayList<ModelInfo>();
        // Ordering by dataID descending lists the most recently inserted rows first, because the
        // autoincrement key grows with each insert.
        Cursor cursor = db.query("model", null, null, null, null, null,
                "dataID desc");
        while (cursor.moveToNext()) {
            Integer modelID;
            String name;
            String author;
            Integer version;
            Integer isVoice;
            Integer isMessage;
            modelID = cursor.getInt(cursor.getColumnIndex("modelID"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            author = cursor.getString(cursor.getColumnIndex("author"));
            version = cursor.getInt(cursor.getColumnIndex("version"));
            isVoice=cursor.getInt(cursor.getColumnIndex("isVoice"));
            isMessage=cursor.getInt(cursor.getColumnIndex("isMessage"));
            ModelInfo info = new ModelInfo();
            info.setModelId(Integer.toString(modelID));
            info.setName(name);
            info.setAuthor(author);
            info.setVersion(Integer.toString(version));
            info.setIsVoice(Integer.toString(isVoice));
            info.setIsMessage(Integer.toString(isMessage));
            info.setPreview(AppConfig.getModelDir() + Integer.toString(modelID) + "/"+Integer.toString(modelID) + ".jpg");

            infos.add(info);
        }
        cursor.close();
        return infos;
    }
    /**
     * 在model表中执行更新语句，更新表中指定数据
     */
    public void updateModel(SQLiteDatabase db, ModelInfo info){
        ContentValues values=new ContentValues();
        values.put("modelID",String.valueOf(info.getModelId()));
        values.put("name", info.getName());
        values.put("author",info.getAuthor());
        values.put("version", String.valueOf(info.getVersion()));
        values.put("isVoice", String.valueOf(info.getIsVoice()));
        values.put("isMessage", String.valueOf(info.getIsMessage()));
        // Every row with this modelID gets the new values. When no row matches, nothing changes
        // and no row is inserted.
        db.update("model", values, "modelID = ?", new String[]{String.valueOf(info.getModelId())});
    }
    /**
     * 在model表中执行查询语句，从表中返回所有的模型ID的数据结果集
     */
    public ArrayList<String> queryModelIds(SQLiteDatabase db) {
        ArrayList<String> ids = new ArrayList<String>();
        // Only the modelID column is read. Duplicate rows in the table show up as repeated ids in
        // the list, which is in ascending order.
        Cursor cursor=db.query("model", new String[]{"modelID"}, null, null, null, null,"modelID asc");
        while (cursor.moveToNext()) {
            ids.add(Integer.toString(cursor.getInt(cursor.getColumnIndex("modelID"))));
        }
        cursor.close();
        return ids;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite does not enforce the CHAR(45) length, so longer names and authors are stored
        // whole.
        db.execSQL("CREATE TABLE model (dataID INTEGER PRIMARY KEY AUTOINCREMENT, modelID INTEGER, "
                +"name CHAR(45) NOT NULL, author CHAR(45), version INTEGER, isVoice INTEGER, isMessage INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
