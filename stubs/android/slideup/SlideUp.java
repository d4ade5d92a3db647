// Stand-in for a SlideUp-style slide panel (the app's panel library is not served): hides its
// view, tells its visibility listeners each change, and when gestures are enabled lets a drag
// towards its edge hide it.
package slideup;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SlideUp {

    private static final long SLIDE_DURATION_MS = 300L;

    private final View sliderView;
    private final int gravity;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean gesturesEnabled;
    private float touchStart;

    SlideUp(SlideUpBuilder builder) {
        this.sliderView = builder.sliderView;
        this.gravity = builder.startGravity;
        sliderView.setVisibility(builder.startState == State.SHOWED ? View.VISIBLE : View.GONE);
        sliderView.setOnTouchListener(this::onTouch);
    }

    public void hide() {
        // Here hide() takes the panel away at once, with no slide animation, unlike the SlideUp
        // library, whose hide() animates the view out before it is gone.
        hideImmediately();
    }

    public void hideImmediately() {
        if (!isVisible()) {
            return;
        }
        sliderView.animate().cancel();
        sliderView.setTranslationY(0f);
        setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return sliderView.getVisibility() == View.VISIBLE;
    }

    public void setGesturesEnabled(boolean enabled) {
        this.gesturesEnabled = enabled;
    }

    /**
     * This stub ignores the interpolator, unlike the SlideUp library, which uses it for its show
     * and hide animations.
     */
    public void setInterpolator(TimeInterpolator interpolator) {
    }

    public void addSlideListener(Listener listener) {
        listeners.add(listener);
    }

    private void setVisibility(int visibility) {
        sliderView.setVisibility(visibility);
        for (Listener listener : new ArrayList<>(listeners)) {
            if (listener instanceof Listener.Visibility) {
                ((Listener.Visibility) listener).onVisibilityChanged(visibility);
            }
        }
    }

    /** Drags follow the finger towards the edge; released past a third of the height, the panel hides. */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onTouch(View view, MotionEvent event) {
        if (!gesturesEnabled || !isVisible()) {
            return false;
        }
        float moved = event.getRawY() - touchStart;
        float towardsEdge = gravity == Gravity.TOP ? Math.min(0f, moved) : Math.max(0f, moved);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStart = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                sliderView.setTranslationY(towardsEdge);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Math.abs(towardsEdge) > sliderView.getHeight() / 3f) {
                    hide();
                } else {
                    sliderView.animate().translationY(0f).setDuration(SLIDE_DURATION_MS).start();
                }
                return true;
            default:
                return false;
        }
    }

    public enum State {
        HIDDEN,
        SHOWED
    }

    public interface Listener {

        interface Visibility extends Listener {

            void onVisibilityChanged(int visibility);
        }
    }
}
