/*
 * Binds a Realm list of Review objects to comment rows in a RecyclerView, showing each reviewer's
 * avatar, name and review text. onCreateViewHolder inflates the comment_item layout and
 * onBindViewHolder fills it for one position. Each ViewHolder keeps the id of the user last bound
 * to it, so a tap on its avatar opens ProfileDialog with that id in the "id" extra. Row count and
 * contents are read from the list reference given to the constructor.
 */
package destination.id.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import destination.id.android.R;
import destination.id.android.activities.profiles.ProfileDialog;
import destination.id.android.models.Review;

import io.realm.RealmList;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private Context context;
    /**
     * Stored by reference, so getItemCount and onBindViewHolder see the list's current size and
     * items.
     */
    private RealmList<Review> reviews;

    public CommentAdapter(Context context, RealmList<Review> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // bind data in each view
        Review review = reviews.get(position);

        //set avatar
        if (review.getUser().getPhotoURL() != null) {
            holder.photo.setImageURI(Uri.parse(review.getUser().getPhotoURL()));
        }
        // Set on every bind because holders are reused; the click listener built once in the
        // constructor reads this field at click time, so it opens the profile of whoever is shown
        // now.
        holder.userId = review.getUser().getId();

        //get photo to hierarchy for default avatar
        GenericDraweeHierarchy hierarchy = holder.photo.getHierarchy();
        // The person icon is shown while the avatar loads or when no image was set.
        hierarchy.setPlaceholderImage(R.drawable.person_icon);

        //set name
        holder.nameTextView.setText(review.getUser().getName());

        //set review
        holder.reviewTextView.setText(review.getReview());
    }

    @Override
    public int getItemCount() {
        // One row per review, with no cap and no header rows.
        return reviews.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView photo;
        private TextView nameTextView;
        private TextView reviewTextView;
        /**
         * Holds the bound user's id for the avatar click; it is 0 until the first bind.
         */
        private int userId;

        private ViewHolder(View view) {
            super(view);

            // bind views and data
            photo = (SimpleDraweeView)view.findViewById(R.id.photo);
            nameTextView = (TextView)view.findViewById(R.id.name);
            reviewTextView = (TextView)view.findViewById(R.id.review);

            // The listener is attached once per holder, and it uses the adapter's context because
            // ViewHolder is an inner class.
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileDialog.class);
                    // ProfileDialog is expected to read the user under the "id" key as an int.
                    intent.putExtra("id", userId);
                    context.startActivity(intent);
                }
            });
        }
    }
}
