// Stand-in for stfalcon's FrescoImageViewer: a full-screen dialog paging through the images from the start position.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Shows each item as String.valueOf(item) in a plain SimpleDraweeView pager inside a full-screen
 * dialog, without the pinch-to-zoom or swipe-to-dismiss that the library offers.
 */
public class ImageViewer {

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private int backgroundColor;
        private int startPosition;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public void show() {
            ViewPager pager = new ViewPager(context);
            pager.setBackgroundColor(backgroundColor);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return images.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    SimpleDraweeView view = new SimpleDraweeView(context);
                    view.setImageURI(String.valueOf(images.get(position)));
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            pager.setCurrentItem(startPosition);
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(pager);
            dialog.show();
        }
    }
}
