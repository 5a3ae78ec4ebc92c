/*
 * Shows the background choices in a two-column grid and lets the user apply one or pick a custom
 * picture. Tapping any item but the last starts MainActivity with that background's name. The last
 * item launches the system picker, and onActivityResult turns the picked image into a file path,
 * stores it in AppConfig and starts MainActivity with the name "custom". loadData does nothing, so
 * BaseFragment's lazy loading has no effect here and the list comes entirely from the adapter.
 */
package com.dallalin.ralmevio.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.adapter.UserBgAdapter;
import com.dallalin.ralmevio.activity.MainActivity;
import com.dallalin.ralmevio.config.BackgroundRegistry;
import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UserBgListFragment extends BaseFragment {
  private View rootView;
  private RecyclerView recyclerView;
  private UserBgAdapter adapter;
  private SwipeRefreshLayout refreshLayout;
  private Context appContext;

  private void initViews() {
    adapter = new UserBgAdapter();
    adapter.setListener(new UserBgAdapter.OnBgClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        // the last item opens the image picker for a custom background
        if (position != BackgroundRegistry.backgrounds.size() - 1) {
          // The position indexes backgroundNames directly, so that list must follow the same order
          // as the items the adapter shows.
          Intent intent = new Intent(appContext, MainActivity.class);
          intent.putExtra("bgName", BackgroundRegistry.backgroundNames.get(position));
          appContext.startActivity(intent);
        } else {
          ToastUtil.show(appContext, "Custom Background");
          Intent intent = new Intent();
          intent.setType("image/*");
          // From KitKat on the document picker is used, which returns the content URIs that
          // onActivityResult resolves below.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
          } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
          }
          // Request code 1 is the value onActivityResult checks to recognise this pick.
          startActivityForResult(intent, 1);
        }
      }
    });

    recyclerView = rootView.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new GridLayoutManager(appContext, 2));

    recyclerView.setAdapter(adapter);
    refreshLayout = rootView.findViewById(R.id.swipeLayout);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // There is nothing to reload here, so the gesture only hides the spinner.
        refreshLayout.setRefreshing(false);
      }
    });
  }

  @Override
  public void loadData() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appContext = getActivity();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.user_frag_list, container, false);
    initViews();

    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 1 with returned data is handled; a failure while resolving the path is
    // shown and no background is stored.
    if (requestCode == 1 && data != null) {
      Uri uri = data.getData();
      try {
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && "com.android.providers.media.documents".equals(uri.getAuthority())) {
          // A media document ID has the form type:rowId, so for example "image:42" splits into
          // "image" and "42", and that row is then looked up in the images table to read its file
          // path.
          String docId = DocumentsContract.getDocumentId(uri);
          String[] split = docId.split(":");
          String id = split[1];
          String selection = MediaStore.Images.Media._ID + "=?";
          String[] selectionArgs = {id};
          String[] filePathColumn = {MediaStore.Images.Media.DATA};
          Cursor cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, selection, selectionArgs, null);
          int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
          // With no matching row the path stays empty, and the picture is copied below.
          if (cursor.moveToFirst()) {
            path = cursor.getString(columnIndex);
          }
          cursor.close();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
          String[] filePathColumn = {MediaStore.Images.Media.DATA};
          // Before KitKat the picker's URI can be queried directly for the image's file path
          // column.
          Cursor cursor = appContext.getContentResolver().query(uri, filePathColumn, null, null, null);
          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          cursor.moveToFirst();
          path = cursor.getString(column_index);
          cursor.close();
        }
        if (path == null || path.isEmpty()) {
          // Other providers, such as downloads or cloud storage, give no file path: the picture is
          // copied into the app's files folder.
          File copy = new File(appContext.getFilesDir(), "custom_bg");
          InputStream in = appContext.getContentResolver().openInputStream(uri);
          OutputStream out = new FileOutputStream(copy);
          try {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, and each pass
            // writes only the n bytes just read.
            for (int n; (n = in.read(buf)) != -1; ) {
              out.write(buf, 0, n);
            }
          } finally {
            // Both streams are closed in finally, so a failed copy still releases them before the
            // catch below reports it.
            in.close();
            out.close();
          }
          path = copy.getPath();
        }
        // The path is saved before MainActivity starts, so it can be read back when the background
        // name is "custom".
        AppConfig.setCustomBgPath(path);
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.putExtra("bgName", "custom");
        appContext.startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
        ToastUtil.show(appContext, "图片读取失败");
      }
    }
    // super is called for every request code, including the one handled above.
    super.onActivityResult(requestCode, resultCode, data);
  }
}
