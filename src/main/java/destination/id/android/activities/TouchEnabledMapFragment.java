/*
 * Puts a transparent overlay over the map fragment's view so that each touch press and release on
 * the map calls one registered listener. onCreateView lets the base fragment build its view, then
 * adds a TouchableWrapper on top of it at full size. The wrapper notifies the listener and then
 * hands the event to the normal dispatch. setListener must be called before the user touches the
 * map, because the wrapper calls the listener directly.
 */
package destination.id.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

/**
 * MapFragment that reports touch down and up events to a listener.
 */
public class TouchEnabledMapFragment extends MapFragment {

    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The overlay is added last, so it sits above the map content and gets the first look at
        // each touch.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) view).addView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Press and release both call the same onTouch, so the listener cannot tell them
            // apart; moves and other actions are not reported.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            // The base dispatch decides what happens next, so the overlay only observes the event
            // and leaves map gestures as they were.
            return super.dispatchTouchEvent(event);
        }
    }

    public interface OnTouchListener {
        void onTouch();
    }
}
