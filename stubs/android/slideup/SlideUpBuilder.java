// Stand-in for the builder of a SlideUp-style slide panel (the app's panel library is not served):
// takes the panel view, its start state and the edge it slides from, and builds a SlideUp.
package slideup;

import android.view.Gravity;
import android.view.View;

public class SlideUpBuilder {

    final View sliderView;
    SlideUp.State startState = SlideUp.State.HIDDEN;
    int startGravity = Gravity.BOTTOM;

    public SlideUpBuilder(View sliderView) {
        this.sliderView = sliderView;
    }

    public SlideUpBuilder withStartState(SlideUp.State state) {
        this.startState = state;
        return this;
    }

    public SlideUpBuilder withStartGravity(int gravity) {
        this.startGravity = gravity;
        return this;
    }

    public SlideUp build() {
        return new SlideUp(this);
    }
}
