package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;

import java.util.ArrayList;

/**
 * The months of one archive year, one cell per month showing its name. The cells split the
 * grid into COLUMNS x ROWS, so a whole year fits on the screen without scrolling.
 */
public class ArchiveAdapter extends BaseAdapter {
    private static final int COLUMNS = 3;
    private static final int ROWS = 4;

    private LayoutInflater mInflater;
    private ArrayList<ArchivePictureHolder> mArchivePictureHolders;
    private int mCellWidth;
    private int mCellHeight;

    /**
     * gridWidth and gridHeight are the GridView's size in pixels. ArchiveActivity measures them
     * after the first layout pass, so an adapter built before that gets 0, and a 0 makes the cell
     * wrap its content in that direction instead.
     */
    public ArchiveAdapter(Context context, ArrayList<ArchivePictureHolder> archivePictureHolders, int gridWidth, int gridHeight) {
        mInflater = LayoutInflater.from(context);
        mArchivePictureHolders = archivePictureHolders;
        mCellWidth = gridWidth > 0 ? gridWidth / COLUMNS : ViewGroup.LayoutParams.WRAP_CONTENT;
        mCellHeight = gridHeight > 0 ? gridHeight / ROWS : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public int getCount() {
        return mArchivePictureHolders.size();
    }

    @Override
    public Object getItem(int position) {
        return mArchivePictureHolders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView monthTv;

        if (convertView == null) {
            monthTv = (TextView) mInflater.inflate(R.layout.item_archive, parent, false);
            ViewGroup.LayoutParams params = monthTv.getLayoutParams();
            params.width = mCellWidth;
            params.height = mCellHeight;
        } else {
            monthTv = (TextView) convertView;
        }

        monthTv.setText(mArchivePictureHolders.get(position).getMonthText());

        return monthTv;
    }
}
