package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

/**
 * One page per picture, each showing the full-size image. Position i is picture i of the list,
 * the same list ImagePagerActivity indexes with getCurrentItem().
 */
public class ImagePagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private ArrayList<BlessingPicture> mBlessingPictures;
    private DisplayImageOptions mOptions;

    public ImagePagerAdapter(Context context, ArrayList<BlessingPicture> blessingPictures) {
        mInflater = LayoutInflater.from(context);
        mBlessingPictures = blessingPictures;
        // The same options as the today page: the previous picture is cleared while the next one
        // loads, and RGB_565 halves the memory of these large images.
        mOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }

    @Override
    public int getCount() {
        return mBlessingPictures.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) mInflater.inflate(R.layout.item_image_pager, container, false);
        ImageLoader.getInstance().displayImage(mBlessingPictures.get(position).getUrl(), imageView, mOptions);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
