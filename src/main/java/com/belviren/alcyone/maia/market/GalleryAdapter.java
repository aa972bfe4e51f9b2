/*
 * Shows each DownloadItem as a clickable thumbnail in a RecyclerView. onCreateViewHolder inflates
 * the row and stores its ImageView in the holder. onBindViewHolder sets a click handler and loads
 * the image with Picasso from the item's name, not its url. Thumbnail size follows screen width
 * and is capped at 128 px, and narrow screens bypass Picasso's memory cache. Clicks go to the
 * optional OnItemClickListener.
 */
package com.belviren.alcyone.maia.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dwasoft.DragonWorldAdventures.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<DownloadItem> items;
    private OnItemClickListener clickListener;
    private int screenWidth;

    public GalleryAdapter(Context context, List<DownloadItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;

        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item, parent, false);
        final ItemHolder holder = new ItemHolder(view);
        // thumbnail is set here rather than in the holder constructor, and binding depends on it
        // being set.
        holder.thumbnail = view.findViewById(R.id.icon_ImageView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at click time rather than captured at bind time, so it
                    // reflects later moves.
                    int position = itemHolder.getLayoutPosition();
                    clickListener.onItemClick(itemHolder.itemView, position);
                }
            }
        });

        DownloadItem item = this.items.get(position);

        // Multiplying before dividing keeps precision: a 720 px screen gives 128*720/1280 = 72,
        // and a 1920 px screen gives 192, which is clamped to 128.
        int size = 128 * screenWidth / 1280;
        if (size > 128) {
            size = 128;
        }

        // RGB_565 drops alpha and stores two bytes per pixel.
        RequestCreator creator = Picasso.get().load(item.getName())
                .config(Bitmap.Config.RGB_565)
                .resize(size, size);

        // Below 1280 px, bitmaps are neither read from nor kept in the memory cache.
        if (screenWidth < 1280) {
            creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(itemHolder.thumbnail);
        } else {
            creator.into(itemHolder.thumbnail);
        }

    }
}
