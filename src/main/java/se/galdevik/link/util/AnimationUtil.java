/*
 * Transition names, intent keys and helpers for shared-element transitions between activities. One
 * helper resumes a postponed enter transition on the first pre-draw pass. Two others gather the
 * status and navigation bar backgrounds as named pairs and copy such pairs into a shared-element
 * map keyed by transition name.
 */
package se.galdevik.link.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnimationUtil {

    public static final String TOOLBAR_TRANSITION_NAME = "toolbar";
    public static final String FAB_TRANSITION_NAME = "fab";
    public static final String STACK_CARD_TRANSITION_NAME = "stack_card";
    public static final String NOTE_IMAGE_TRANSITION_NAME = "note_image";
    public static final String STACK_LABEL_TRANSITION_NAME = "stack_label";
    public static final String STACK_NOTE_COUNT_TRANSITION_NAME = "stack_note_count";
    public static final String ID_STRING = "id_string";
    public static final String STACK_IDS_KEY = "stack_ids_key";
    public static final String VISIBLE_STACK_IDS_KEY = "visible_stack_ids_key";
    public static final String EXIT_TRANSITION_STATE_KEY = "exit_transition_state";
    public static final String ENTER_TRANSITION_STATE_KEY = "enter_transition_state";
    public static final int CURRENT_STACK_TRANSITION_REQUEST_CODE = 9001;


    /**
     * Sets up the shared element enter transition to start after the
     * view hierarchy is laid out and about to be drawn.
     */
    public static void startPostponedEnterTransitionOnPreDraw(final View view, final Activity activity) {
        // Waiting for pre-draw means the shared views have their final layout before the
        // transition starts.
        view.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the listener runs only once, even when the frame is
                    // cancelled below.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Cancel drawing if the activity is going away.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        // Returning false cancels this frame, and the postponed transition is not
                        // started.
                        return false;
                    }
                    ActivityCompat.startPostponedEnterTransition(activity);
                    return true;
                }
            }
        );
    }

    public static List<Pair<View, String>> getWindowDecorTransitionPairs(Activity activity) {
        List<Pair<View, String>> pairs = new ArrayList<>();
        View decorView = activity.getWindow().getDecorView();
        View statusBackground = decorView.findViewById(android.R.id.statusBarBackground);
        View navBackground = decorView.findViewById(android.R.id.navigationBarBackground);
        // findViewById returns null when a background view is absent, so only the views found are
        // added and the list can be empty.
        if (statusBackground != null) {
            pairs.add(Pair.create(statusBackground, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
        }
        if (navBackground != null) {
            pairs.add(Pair.create(navBackground, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
        }
        return pairs;
    }

    public static void putSharedElementPairsInSharedElementMap(List<Pair<View, String>> pairs, Map<String, View> sharedElementsMap) {
        for (Pair<View, String> pair : pairs) {
            // The map is keyed by transition name; a name already present gets its view replaced.
            sharedElementsMap.put(pair.second, pair.first);
        }
    }

}
