/*
 * Shows photo URLs in a RecyclerView either as a short horizontal strip or as a full vertical
 * list, chosen by isLimit. When isLimit is set, the horizontal item layout is inflated and
 * getItemCount caps the rows at 5, so only the first five photos appear. Otherwise the vertical
 * layout shows every URL. Tapping a photo opens a full-screen viewer over the whole list, starting
 * at the tapped position.
 */
package destination.id.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.stfalcon.frescoimageviewer.ImageViewer;

import destination.id.android.R;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

    private Context context;
    private ArrayList<String> photoUrls;
    private Boolean isLimit;

    public PhotoAdapter(Context context, ArrayList<String> photoUrls, Boolean isLimit) {
        this.context = context;
        this.photoUrls = photoUrls;
        this.isLimit = isLimit;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same flag also caps getItemCount, so the layout and the item limit change together.
        if (isLimit) {
            //horizontal item layout
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_horizontal_item, parent, false));
        } else {
            //vertical item layout
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_vertical_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // bind data in each view

        //get photo to hierarchy for default avatar
        GenericDraweeHierarchy hierarchy = holder.photo.getHierarchy();
        // The person icon stays visible while a photo loads and when the URL is null.
        hierarchy.setPlaceholderImage(R.drawable.person_icon);

        final String photoUrl = photoUrls.get(position);

        // For a null URL neither an image nor a click listener is set in this bind.
        if (photoUrl != null) {
            holder.photo.setImageURI(Uri.parse(photoUrl));
            //open image viewer
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole list is passed, so with isLimit the viewer can reach photos beyond
                    // the five shown.
                    new ImageViewer.Builder<>(context, photoUrls)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                            .setStartPosition(position)
                            .show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // With 8 URLs and isLimit set this returns 5; with 8 URLs and no limit it returns 8; with
        // 3 URLs it returns 3 either way.
        if (photoUrls.size() > 5 && isLimit) {
            return 5;
        } else {
            return photoUrls.size();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView photo;

        private ViewHolder(View view) {
            super(view);
            // bind views and data
            photo = view.findViewById(R.id.photo);
        }
    }
}
