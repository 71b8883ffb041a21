/*
 * Binds Review objects from a Realm list to review_item rows, showing avatar, name, text, creation
 * date and star rating. onBindViewHolder fills each reused holder and records the reviewer's id on
 * it. The avatar click listener is set once in the holder's constructor and reads that id at click
 * time, then opens ProfileDialog with it under the "id" extra. The date text comes from
 * DateUtils.toDisplayString applied to the review's created value.
 */
package destination.id.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import destination.id.android.R;
import destination.id.android.activities.profiles.ProfileDialog;
import destination.id.android.core.DateUtils;
import destination.id.android.models.Review;

import io.realm.RealmList;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {

    private Context context;
    private RealmList<Review> reviews;

    public ReviewAdapter(Context context, RealmList<Review> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.review_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // bind data in each view
        Review review = reviews.get(position);


        // A missing photo URL clears the previous reviewer's image.
        if (review.getUser().getPhotoURL() != null) {
            holder.photo.setImageURI(Uri.parse(review.getUser().getPhotoURL()));
        } else {
            holder.photo.setImageURI((Uri) null);
        }
        // Updated on every bind because holders are reused across positions; without it a tap
        // would open the profile of an earlier reviewer.
        holder.userId = review.getUser().getId();


        //get photo to hierarchy for default avatar
        GenericDraweeHierarchy hierarchy = holder.photo.getHierarchy();
        // After the image is cleared above, this person icon is what appears for reviewers with no
        // photo.
        hierarchy.setPlaceholderImage(R.drawable.person_icon);

        holder.nameTextView.setText(review.getUser().getName());
        holder.reviewTextView.setText(review.getReview());
        // Formatting of the created value is left entirely to DateUtils.
        holder.createdTextView.setText(DateUtils.toDisplayString(review.getCreated()));
        // The review's rating value goes straight to the bar, so the number of stars shown depends
        // on the bar's own settings in review_item.
        holder.ratingBar.setRating(review.getRating());
    }

    @Override
    public int getItemCount() {
        // One row per review in the stored list, read at call time.
        return reviews.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView photo;
        private TextView nameTextView;
        private TextView reviewTextView;
        private TextView createdTextView;
        private RatingBar ratingBar;
        /**
         * Holds the bound reviewer's id for the avatar click; it is 0 until the first bind.
         */
        private int userId;

        private ViewHolder(View view) {
            super(view);

            // bind views and data
            photo = view.findViewById(R.id.photo);
            nameTextView = view.findViewById(R.id.name);
            reviewTextView = view.findViewById(R.id.review);
            createdTextView = view.findViewById(R.id.created);
            ratingBar = view.findViewById(R.id.rating_bar);

            // The adapter's context starts the activity, so that context should be an Activity; a
            // non-Activity context would need a new-task flag on the intent.
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileDialog.class);
                    intent.putExtra("id", userId);
                    context.startActivity(intent);
                }
            });
        }
    }
}
