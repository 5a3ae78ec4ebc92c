/*
 * Binds a remote model catalog to RecyclerView rows and drives downloading and installing each
 * model. Each row shows catalog fields and picks its button image by comparing the catalog version
 * with the locally recorded one. A click may first ask for confirmation, then hands a ModelDetail
 * with a DownloadCallback to the shared DownloadManager. The callback updates the row's progress
 * bar, unzips the package into the model directory, deletes the zip, records the model in the
 * database and refreshes installedIds, then offers to open UserActivity. recycledPositions and
 * downloadingPositions are shared between binding and the callbacks, so a rebound row regains its
 * downloading look and a recycled row is not drawn on.
 */
package com.dallalin.ralmevio.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.activity.UserActivity;
import com.dallalin.ralmevio.component.HorizontalProgressBar;
import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.model.ModelInfo;
import com.dallalin.ralmevio.config.model.ModelListResponse;
import com.dallalin.ralmevio.database.ModelDbHelper;
import com.dallalin.ralmevio.download.DownloadCallback;
import com.dallalin.ralmevio.download.DownloadManager;
import com.dallalin.ralmevio.download.task.DownloadTask;
import com.dallalin.ralmevio.download.task.ModelDetail;
import com.dallalin.ralmevio.fragment.ShopModelListFragment;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.ToastUtil;
import com.dallalin.ralmevio.util.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import common.util.DebugLog;

public class ShopModelListAdapter extends RecyclerView.Adapter<ShopModelListAdapter.ShopModelHolder> {

    /**
     * Shared instance from DownloadManager.getInstance; start is called once per download request
     * and finish once per completed task.
     */
    DownloadManager downloadManager;
    Context context;
    ShopModelListFragment fragment;
    ModelDbHelper modelDb;
    /**
     * Opened readable in the constructor and replaced by the writable database when a download
     * completes; later queries in bindModel go through whichever is current.
     */
    SQLiteDatabase database;
    /**
     * Ids recorded in the local database. They choose the button image and whether a click asks
     * for confirmation. Loaded here and reloaded after each completed download, so a finished
     * install changes the next bind and the next click.
     */
    ArrayList<String> installedIds;
    /**
     * Positions added by recordRecycled and removed again when that position is bound. While a
     * position is listed here, progress and completion updates leave that holder's views alone.
     */
    ArrayList<Integer> recycledPositions;
    /**
     * Positions whose download has started and not yet completed. onStart adds them, onComplete
     * removes them, and the end of bindModel reads them to restore the downloading look on a
     * rebound row.
     */
    ArrayList<Integer> downloadingPositions;

    /**
     * Stays null until setCatalog runs; meanwhile getItemCount returns 0, so no row is bound.
     */
    private ModelListResponse catalog = null;

    /**
     * Looks up each row view once when the holder is created, so binding does not search the
     * layout again.
     */
    class ShopModelHolder extends RecyclerView.ViewHolder {
        ImageView preview;
        TextView nameView;
        TextView authorView;
        TextView voiceView;
        TextView msgView;
        TextView sizeView;
        Button downloadButton;
        HorizontalProgressBar progressBar;

        public ShopModelHolder(View itemView) {
            super(itemView);

            preview = (ImageView) itemView.findViewById(R.id.shopModelListItemPreview);
            nameView = (TextView) itemView.findViewById(R.id.shopModelListItemName);
            authorView = (TextView) itemView.findViewById(R.id.shopModelAuthor);
            voiceView = (TextView) itemView.findViewById(R.id.shopModelListItemVoice);
            msgView = (TextView) itemView.findViewById(R.id.shopModelListItemMsg);
            sizeView = (TextView) itemView.findViewById(R.id.shopModelMb);
            downloadButton = (Button) itemView.findViewById(R.id.shopModelListItemBtnDownloadModel);
            progressBar = (HorizontalProgressBar) itemView.findViewById(R.id.shopModelListItemProgressBar);
        }
    }

    /**
     * context is the fragment's activity as it is at construction time. The installed-id list is
     * read once here and afterwards only reloaded when a download completes.
     */
    public ShopModelListAdapter(ShopModelListFragment fragment) {
        this.fragment = fragment;
        context = fragment.getActivity();
        downloadManager = DownloadManager.getInstance();

        modelDb = new ModelDbHelper(context, AppConfig.getDatabasePath() , null, AppConfig.getDatabaseVersion());
        database = modelDb.getReadableDatabase();
        installedIds = modelDb.queryModelIds(database);
        recycledPositions = new ArrayList<>();
        downloadingPositions = new ArrayList<>();
    }

    @Override
    public ShopModelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ShopModelHolder createHolder(ViewGroup parent, int viewType) {
        return new ShopModelHolder(LayoutInflater.from(context).inflate(R.layout.shop_frag_model_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ShopModelHolder holder, int position) {
        this.bindModel(holder, position);
    }

    @Override
    public void onViewRecycled(ShopModelHolder holder) {
        recordRecycled(holder);
    }

    /**
     * Records the position this holder showed. Download callbacks captured this holder, and after
     * recycling it may show another row, so they must stop writing to it.
     */
    public void recordRecycled(ShopModelHolder holder) {
        super.onViewRecycled(holder);
        int position = holder.getAdapterPosition();
        recycledPositions.add(position);
    }

    /**
     * Rebinding a position clears it from recycledPositions. Download callbacks then update this
     * holder's views again.
     */
    public void bindModel(final ShopModelHolder holder, final int position) {

        // Removes every occurrence, because repeated recycling can record the same position more
        // than once.
        for (Iterator<Integer> it = recycledPositions.iterator(); it.hasNext();) {
            if (it.next().equals(position)) {
                it.remove();
            }
        }

        // The position indexes the catalog list directly, so this only runs once a catalog has
        // been set.
        final ModelInfo info = catalog.getModels().get(position);
        // localInfo is only dereferenced when installedIds contains the id.
        final ModelInfo localInfo = modelDb.queryModel(database, info.getModelId());

        Glide.with(context).load(info.getPreview()).into(holder.preview);
        holder.nameView.setText(info.getName());
        holder.authorView.setText("来源：" + info.getAuthor());
        holder.sizeView.setText("大小：" + info.getMb() + "MB");
        // Only the exact text "1" shows the badge. The else branch is needed to hide a badge left
        // over from the row this holder showed before.
        if (info.getIsVoice().equals("1")) {
            holder.voiceView.setVisibility(View.VISIBLE);
        } else {
            holder.voiceView.setVisibility(View.INVISIBLE);
        }
        if (info.getIsMessage().equals("1")) {
            holder.msgView.setVisibility(View.VISIBLE);
        } else {
            holder.msgView.setVisibility(View.INVISIBLE);
        }

        // A model that is not installed gets btn_down. An installed one gets btn_downover,
        // replaced by btn_downnew when the catalog version is numerically higher. For example,
        // catalog "3" against local "2" gives btn_downnew, while "2" against "2" keeps
        // btn_downover. Versions are compared as ints, so "10" is higher than "9".
        if (!installedIds.contains(info.getModelId())) {
            holder.downloadButton.setBackgroundResource(R.drawable.btn_down);
        } else {
            holder.downloadButton.setBackgroundResource(R.drawable.btn_downover);
            if (Integer.parseInt(info.getVersion()) > Integer.parseInt(localInfo.getVersion())) {
                holder.downloadButton.setBackgroundResource(R.drawable.btn_downnew);
            }
        }

        // A new listener is made on every bind and captures this holder and position. The download
        // callback built from it keeps both for the whole download, even if the holder is later
        // rebound elsewhere.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An installed model asks first: an update dialog when the catalog is newer, a
                // download-again dialog otherwise. A model that is not installed starts at once.
                if (installedIds.contains(info.getModelId())) {
                    if (Integer.parseInt(info.getVersion()) > Integer.parseInt(localInfo.getVersion())) {
                        new android.support.v7.app.AlertDialog.Builder(context).setTitle("更新")
                                .setMessage("即将下载最新版本的模型包")
                                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startDownload();
                                    }
                                }).setNegativeButton("取消", null).show();
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(context).setTitle("是否继续下载")
                                .setMessage("已经下载过了哦")
                                .setPositiveButton("再次下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startDownload();
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                } else {
                    startDownload();
                }
            }
            // The id becomes part of the zip path. An id that is not a single plain file name,
            // such as "", "..", or "a/b", returns here without starting anything.
            void startDownload() {
                if (!isPlainName(info.getModelId())) {
                    return;
                }
                DebugLog.log(info.getUrl(), "Download Model URL");
                ModelDetail modelDetail = new ModelDetail();
                modelDetail.setUrl(info.getUrl());
                // The path is the download dir followed by id + ".zip". For example, id "12" gives
                // <downloadDir>12.zip.
                modelDetail.setSavePath(AppConfig.getDownloadDir() + info.getModelId() + ".zip");
                modelDetail.setDetail(info);
                modelDetail.setCallback(new DownloadCallback() {
                    // Assigned in onResult. onComplete reads its save path and passes it to
                    // finish, so onResult has to deliver the task before onComplete runs.
                    DownloadTask downloadTask;

                    @Override
                    public void onStart() {
                        // Clearing the click listener stops a second download from this row. The
                        // listener only returns when the row is bound again.
                        holder.downloadButton.setBackgroundResource(R.drawable.btn_downloading);
                        holder.downloadButton.setOnClickListener(null);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        // Recorded so that binding this position again keeps the progress bar and
                        // the downloading image.
                        downloadingPositions.add(position);
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        // Skipped while the position is recycled. The value is a percentage in
                        // float division: 512 of 2048 gives 25.0. A total of 0 yields NaN or
                        // Infinity rather than an exception.
                        if (!recycledPositions.contains(position)) {
                            holder.progressBar.setProgress((float) (current) / (float) (total) * 100);
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        downloadTask = (DownloadTask) result;
                    }

                    @Override
                    public void onComplete() {

                        // Whether the package unpacked decides the database write, the toast and
                        // the early return below.
                        boolean unpacked = ZipUtils.unzip(downloadTask.getSavePath(), AppConfig.getModelDir());

                        // delete downloaded zip file
                        File zipFile = new File(downloadTask.getSavePath());
                        // The zip is deleted whether or not unpacking succeeded.
                        StreamOpener.deleteRecursively(zipFile);

                        // Replaces the shared database field with the writable one; later binds
                        // query through it too.
                        database = modelDb.getWritableDatabase();
                        // A model already installed is updated instead of inserted a second time.
                        // A package that did not unpack is not recorded or offered.
                        if (!unpacked) {
                            ToastUtil.show(context, "模型解压失败");
                        } else if (installedIds.contains(info.getModelId())) {
                            modelDb.updateModel(database, info);
                        } else {
                            modelDb.insertModel(database, info);
                        }
                        // Reloaded even after a failed unpack, so installedIds always matches the
                        // database.
                        installedIds = modelDb.queryModelIds(database);
                        // finish and the removal from downloadingPositions run on success and
                        // failure alike, before the early return.
                        downloadManager.finish(downloadTask);
                        // With the position removed, a later rebind shows the normal button,
                        // chosen from the refreshed installedIds.
                        for (Iterator<Integer> it = downloadingPositions.iterator(); it.hasNext();) {
                            if (it.next().equals(position)) {
                                it.remove();
                            }
                        }
                        // A failed unpack stops here, with no enable dialog.
                        if (!unpacked) {
                            return;
                        }
                        // The dialog needs a live activity. Activity.isDestroyed exists only from
                        // API 17 (JELLY_BEAN_MR1), so older versions check isFinishing and a
                        // non-null FragmentManager instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()
                                    && !fragment.getActivity().isDestroyed()) {
                                showEnableDialog();
                            }
                        } else {
                            FragmentManager fm = fragment.getActivity() != null ? fragment.getActivity().getFragmentManager() : null;
                            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing() && fm != null) {
                                showEnableDialog();
                            }
                        }
                    }

                    // Puts the row into its installed look unless that position was recycled, then
                    // offers to open UserActivity.
                    public void showEnableDialog() {
                        if (!recycledPositions.contains(position)) {
                            holder.downloadButton.setBackgroundResource(R.drawable.btn_downover);
                            holder.progressBar.setVisibility(View.INVISIBLE);
                        }
                        new android.support.v7.app.AlertDialog.Builder(context).setTitle("是否立即启用")
                                .setMessage("您已经下载了一个新模型哦")
                                .setPositiveButton("现在就去试试看", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.startActivity(new Intent(context, UserActivity.class));
                                    }
                                })
                                .setNegativeButton("继续逛商店", null).show();
                    }
                });
                downloadManager.start(modelDetail);
            }
        });

        if (downloadingPositions.contains(position)) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.downloadButton.setBackgroundResource(R.drawable.btn_downloading);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (catalog != null) {
            return catalog.getModels().size();
        }
        return 0;
    }

    public void setCatalog(ModelListResponse catalog) {
        this.catalog = catalog;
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
