/*
 * Shows the models recorded in the local database, loaded at construction, and marks the active
 * one. A row's load button opens MainActivity with the model id in the "modelID" extra. The delete
 * button is hidden for the active model, and for the wallpaper's model while WallpaperService
 * runs. After confirmation, delete removes the database row and the model folder, then reloads the
 * list. activeModelName is read once, so a later change of the active model shows only in a new
 * adapter.
 */
package com.dallalin.ralmevio.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.activity.MainActivity;
import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.model.ModelInfo;
import com.dallalin.ralmevio.database.ModelDbHelper;
import com.dallalin.ralmevio.util.ServiceUtil;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class UserModelAdapter extends RecyclerView.Adapter<UserModelAdapter.UserModelHolder> {

    /**
     * Read from AppConfig once in the constructor and compared with each row's id.
     */
    private String activeModelName;
    private OnModelClickListener listener;
    private Context context;
    ModelDbHelper modelDb;
    SQLiteDatabase database;

    /**
     * All database rows at construction, replaced wholesale after a delete.
     */
    private ArrayList<ModelInfo> models;

    public interface OnModelClickListener {
        void onItemClick(View view, int pos);
    }

    class UserModelHolder extends RecyclerView.ViewHolder {
        ImageView preview;
        TextView nameView;
        TextView authorView;
        TextView voiceView;
        TextView msgView;
        Button loadButton;
        ImageView deleteButton;

        public UserModelHolder(View itemView) {
            super(itemView);

            preview = (ImageView) itemView.findViewById(R.id.userModelListItemPreview);
            nameView = (TextView) itemView.findViewById(R.id.userModelListItemName);
            authorView = (TextView) itemView.findViewById(R.id.userModelListItemAuthor);
            voiceView = (TextView) itemView.findViewById(R.id.userModelListItemVoice);
            msgView = (TextView) itemView.findViewById(R.id.userModelListItemMsg);
            loadButton = (Button) itemView.findViewById(R.id.userModelListItemBtnLoadModel);
            deleteButton = (ImageView) itemView.findViewById(R.id.userModelListItemDeleteModel);
        }
    }

    public UserModelAdapter(Context context) {
        this.context = context;
        // Uses the same helper, path and version as ShopModelListAdapter, so both adapters read
        // one set of installed models.
        modelDb = new ModelDbHelper(context, AppConfig.getDatabasePath() , null, AppConfig.getDatabaseVersion());
        database = modelDb.getReadableDatabase();
        models = modelDb.queryAllModels(database);
        activeModelName = AppConfig.getModelId();
    }

    @Override
    public UserModelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public UserModelHolder createHolder(ViewGroup parent, int viewType) {
        return new UserModelHolder(LayoutInflater.from(context).inflate(R.layout.user_frag_model_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(UserModelHolder holder, int position) {
        bindModel(holder, position);
    }

    public void bindModel(final UserModelHolder holder, final int position) {

        final ModelInfo model = models.get(position);

        Glide.with(context).load(model.getPreview()).into(holder.preview);
        holder.nameView.setText(model.getName());
        holder.authorView.setText("来源：" +model.getAuthor());
        // Only exactly "1" makes the badge visible. Both branches set it, since holders are reused.
        if (model.getIsVoice().equals("1")) {
            holder.voiceView.setVisibility(View.VISIBLE);
        } else {
            holder.voiceView.setVisibility(View.INVISIBLE);
        }

        if (model.getIsMessage().equals("1")) {
            holder.msgView.setVisibility(View.VISIBLE);
        } else {
            holder.msgView.setVisibility(View.INVISIBLE);
        }

        // The active model gets the in-use image and no delete button, so the loaded model cannot
        // be deleted from here.
        if (activeModelName.equals(model.getModelId())) {
            holder.loadButton.setBackgroundResource(R.drawable.btn_using);
            holder.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            holder.loadButton.setBackgroundResource(R.drawable.btn_load);
            if (listener != null) {
                holder.loadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        listener.onItemClick(holder.loadButton, position);
                    }
                });
            }

            // The wallpaper's model id comes from the "config" preferences, with the code's
            // default when it is unset.
            SharedPreferences p = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            String wsModelId = p.getString("wsModelID", "8");
            // The delete button is hidden only when the id matches and the wallpaper service is
            // running; otherwise it shows.
            if (wsModelId.equals(model.getModelId()) && ServiceUtil.isServiceRunning("com.dallalin.ralmevio.wallpaper.WallpaperService", context)) {
                holder.deleteButton.setVisibility(View.INVISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
        }

        // Set on every row, the active one included; clicking it starts MainActivity with this
        // model's id.
        holder.loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("modelID", model.getModelId());
                context.startActivity(intent);
            }
        });

        // Set on every row; a hidden button cannot be clicked.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new android.support.v7.app.AlertDialog.Builder(context).setTitle("是否删除模型")
                        .setMessage("确定删除该模型么？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastUtil.show(context, "删除成功");
                                // Order matters here: delete the row, reload models, remove the
                                // folder, then refresh. The refresh then reflects the new list.
                                database = modelDb.getWritableDatabase();
                                // The id is parsed as an int for the delete, so the id must be
                                // numeric text at this point.
                                modelDb.deleteModel(database, Integer.parseInt(model.getModelId()));
                                models = modelDb.queryAllModels(database);

                                // The folder is the model dir followed by the id. It is deleted
                                // only when the id is one plain name, so the path stays one level
                                // under the model dir.
                                if (isPlainName(model.getModelId())) {
                                    String modelDir = AppConfig.getModelDir() + model.getModelId();
                                    File modelFolder = new File(modelDir);
                                    StreamOpener.deleteRecursively(modelFolder);
                                }

                                // A full refresh is needed because models was replaced rather than
                                // edited.
                                notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * True for one non-empty path segment that is not "." or "..": "12" passes, while "a/b", ".."
     * and "" fail.
     */
    private static boolean isPlainName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && new File(name).getName().equals(name);
    }
}
