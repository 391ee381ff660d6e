/*
 * Shows a web page's images in a ViewPager, one image per page, starting at the one that was
 * tapped. onCreate reads the URL list and the tapped URL from the intent and puts the tapped URL
 * at the front when the list lacks it. The anonymous adapter creates an ImageView for each page
 * that Glide fills, and removes the view again when the pager drops that page.
 */
package com.dalrovo.tech.ui.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fcbe.R;

import java.util.ArrayList;

/**
 * 浏览网页中的图片，从点击的那张开始，左右滑动切换
 */
public class ImageBrowserActivity extends AppCompatActivity {
    /**
     * Intent extra holding the ArrayList<String> of image URLs, which also serves as the adapter's
     * page list.
     */
    public static final String imageListKey = "imageList";
    /**
     * Intent extra holding the tapped image's URL, which picks the first page shown.
     */
    public static final String initSrcKey = "initSrc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        final ArrayList<String> images = getIntent().getStringArrayListExtra(imageListKey);
        String initSrc = getIntent().getStringExtra(initSrcKey);
        // The tapped image need not be in the list: it is shown first then.
        int start = images.indexOf(initSrc);
        // For example, with list [a, b] and tapped c, the list becomes [c, a, b] and start is 0.
        if (start < 0) {
            images.add(0, initSrc);
            start = 0;
        }
        ViewPager pager = findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView that instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImageBrowserActivity.this);
                container.addView(imageView);
                Glide.with(ImageBrowserActivity.this).load(images.get(position)).into(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter, so that start lies within getCount.
        pager.setCurrentItem(start);
    }
}
