/*
 * Supplies a ViewPager with one SimpleDraweeView per URL, cropped to fill its page, with rounded
 * corners when isRounded is set. A tap opens a full-screen image viewer at the tapped position.
 * setAutoScroll builds a Runnable that moves the pager to the next page and reposts itself every
 * 4000 ms. The caller must post it to the handler once to start it and remove it from that handler
 * to stop it. The page counter is shared across runs and wraps to 0 after the last page.
 */
package destination.id.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.stfalcon.frescoimageviewer.ImageViewer;

import destination.id.android.R;

import java.util.ArrayList;

public class ImageAdapter extends PagerAdapter {

    /**
     * Page index used only by auto-scroll; manual swipes do not update it, so the next auto step
     * follows from this counter and not from the page on screen.
     */
    private int page = 0;
    private Context context;
    private ArrayList<String> bannerUrls;
    private boolean isRounded;
    private Runnable runnable;

    public ImageAdapter(Context context, ArrayList<String> bannerUrls, Boolean isRounded) {
        this.context = context;
        this.bannerUrls = bannerUrls;
        this.isRounded = isRounded;
    }

    public Runnable setAutoScroll(final ViewPager viewPager, Handler handler) {

        runnable = new Runnable() {
            public void run() {
                // With 3 URLs the runs move to pages 1, 2, 0, 1 and so on; with an empty list size
                // minus 1 is -1, so page stays at 0.
                if (page >= bannerUrls.size() - 1) {
                    page = 0;
                } else {
                    page++;
                }
                viewPager.setCurrentItem(page, true);
                // Reposting itself keeps the loop running until the caller removes the callback.
                handler.postDelayed(this, 4000);
            }
        };

        return runnable;
    }

    @Override
    public int getCount() {
        return bannerUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its view itself, because instantiateItem returns the view it
        // adds.
        return view == ((SimpleDraweeView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context);

        // A null URL leaves the page with only the placeholder and, as checked again below, no
        // click listener.
        if (bannerUrls.get(position) != null) {
            simpleDraweeView.setImageURI(Uri.parse(bannerUrls.get(position)));
        }
        simpleDraweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        simpleDraweeView.getHierarchy().setPlaceholderImage(R.mipmap.placeholder_photo);

        if (isRounded) {
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setCornersRadius(20);
            simpleDraweeView.getHierarchy().setRoundingParams(roundingParams);
        }

        ((ViewPager) container).addView(simpleDraweeView, 0);

        if (bannerUrls.get(position) != null) {
            simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The viewer gets the whole URL list, not just this page, so the user can
                    // swipe on from the tapped image.
                    new ImageViewer.Builder<>(context, bannerUrls)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                            .setStartPosition(position)
                            .show();
                }
            });
        }

        return simpleDraweeView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((SimpleDraweeView) object);
    }
}
