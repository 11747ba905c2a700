package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Thumbnails for the popular RecyclerView. Every cell is as tall as one grid column is wide, so
 * one-span cells are square and full-width cells are twice as wide as they are tall. A tap
 * reports the tapped adapter position to the OnItemClicked set with setOnClick.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private LayoutInflater mInflater;
    private ArrayList<BlessingPicture> mBlessingPictures;
    private DisplayImageOptions mOptions;
    private int mSpacingPx;
    private int mScreenWidth;
    private OnItemClicked mOnClick;

    public interface OnItemClicked {
        void onItemClick(int pos);
    }

    /**
     * spacingDp is the gap in dp kept around each thumbnail. FragmentPopular passes 1, which
     * gives thin lines between the pictures.
     */
    public ImageAdapter(Context context, ArrayList<BlessingPicture> blessingPictures, DisplayImageOptions options, int spacingDp) {
        mInflater = LayoutInflater.from(context);
        mBlessingPictures = blessingPictures;
        mOptions = options;
        mSpacingPx = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    public void setOnClick(OnItemClicked onClick) {
        mOnClick = onClick;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_image, parent, false);

        // The cell height is the width of one column of the parent's grid, or the screen width
        // when the parent has no GridLayoutManager.
        int spanCount = 1;
        if (parent instanceof RecyclerView
                && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
        }
        view.getLayoutParams().height = mScreenWidth / spanCount;
        view.setPadding(mSpacingPx, mSpacingPx, mSpacingPx, mSpacingPx);

        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        ImageLoader.getInstance().displayImage(mBlessingPictures.get(position).getThumbnail(), holder.mImageView, mOptions);
    }

    @Override
    public int getItemCount() {
        return mBlessingPictures.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it stays right after the list changes.
                    // NO_POSITION means the holder is being removed, and the tap is dropped.
                    int position = getBindingAdapterPosition();
                    if (mOnClick != null && position != RecyclerView.NO_POSITION) {
                        mOnClick.onItemClick(position);
                    }
                }
            });
        }
    }
}
