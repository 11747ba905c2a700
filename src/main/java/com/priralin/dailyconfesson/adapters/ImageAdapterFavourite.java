package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Thumbnails for a GridView. Each cell is as tall as the screen width divided by the number of
 * columns, so with the GridView's own column width the cells come out about square.
 */
public class ImageAdapterFavourite extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<BlessingPicture> mBlessingPictures;
    private DisplayImageOptions mOptions;
    private int mCellSize;

    /**
     * columns must match the GridView's numColumns: 2 for the favourites, 3 for an archive month.
     */
    public ImageAdapterFavourite(Context context, ArrayList<BlessingPicture> blessingPictures, DisplayImageOptions options, int columns) {
        mInflater = LayoutInflater.from(context);
        mBlessingPictures = blessingPictures;
        mOptions = options;
        mCellSize = context.getResources().getDisplayMetrics().widthPixels / columns;
    }

    @Override
    public int getCount() {
        return mBlessingPictures.size();
    }

    @Override
    public Object getItem(int position) {
        return mBlessingPictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        // A recycled cell already has its height, so only a new one is sized.
        if (convertView == null) {
            imageView = (ImageView) mInflater.inflate(R.layout.item_image_favourite, parent, false);
            imageView.getLayoutParams().height = mCellSize;
        } else {
            imageView = (ImageView) convertView;
        }

        ImageLoader.getInstance().displayImage(mBlessingPictures.get(position).getThumbnail(), imageView, mOptions);

        return imageView;
    }
}
