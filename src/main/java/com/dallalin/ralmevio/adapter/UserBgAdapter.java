/*
 * Lists backgrounds from the static BackgroundRegistry, one row per entry. Each bind decodes the
 * preview image from the app assets and shows the entry's nameCn. Clicks go to an optional
 * listener along with the holder's current position. Context comes from the parent when a holder
 * is created, so binding only happens after onCreateViewHolder.
 */
package com.dallalin.ralmevio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.config.BackgroundRegistry;

import java.io.IOException;
import java.io.InputStream;

public class UserBgAdapter extends RecyclerView.Adapter<UserBgAdapter.UserBgHolder> {

    private OnBgClickListener listener;
    private Context context;

    public interface OnBgClickListener {
        void onItemClick(View view, int pos);
    }

    class UserBgHolder extends RecyclerView.ViewHolder {
        ImageView preview;
        TextView nameView;

        public UserBgHolder(View itemView) {
            super(itemView);

            preview = (ImageView) itemView.findViewById(R.id.userBgListItemPreview);
            nameView = (TextView) itemView.findViewById(R.id.userBgListItemName);
        }
    }

    @Override
    public UserBgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public UserBgHolder createHolder(ViewGroup parent, int viewType) {
        // No constructor sets context, so it is taken here, and bindBackground depends on it.
        context = parent.getContext();
        return new UserBgHolder(LayoutInflater.from(context).inflate(R.layout.user_frag_bg_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(UserBgHolder holder, int position) {
        bindBackground(holder, position);
    }

    public void setListener(OnBgClickListener listener) {
        this.listener = listener;
    }

    public void bindBackground(final UserBgHolder holder, final int position) {
        // The position picks a key from backgroundNames, which then looks up backgrounds. The row
        // count comes from backgrounds.size(), so both must hold the same entries.
        String name = BackgroundRegistry.backgroundNames.get(position);
        String path = BackgroundRegistry.backgrounds.get(name).preview;

        try {
            // Decoded on every bind. On IOException only the stack trace is printed, and the
            // preview keeps whatever the reused holder showed before.
            InputStream in = context.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            holder.preview.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        holder.nameView.setText(BackgroundRegistry.backgrounds.get(name).nameCn);

        // The listener is read at bind time. setListener has to run before rows bind, and rows
        // bound without a listener get no click handler.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than using the bound one, so a click
                    // reports the row's current place.
                    int position = holder.getAdapterPosition();
                    listener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return BackgroundRegistry.backgrounds.size();
    }
}
