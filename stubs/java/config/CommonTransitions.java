package config;

import com.codename1.ui.animations.Transition;

/**
 * Framework layer: a screen transition (Codename One's animations.CommonTransitions).
 * The screens only ask for the empty transition, which shows the next screen at once, and hand it to
 * Screen.setTransitionIn/Out (Form.setTransitionInAnimator/OutAnimator) under their own names.
 */
public class CommonTransitions {
    private final Transition peer;

    private CommonTransitions(Transition peer) {
        this.peer = peer;
    }

    public Transition getPeer() {
        return peer;
    }

    /** No animation: the next screen replaces the current one at once. */
    public static CommonTransitions createEmpty() {
        return new CommonTransitions(com.codename1.ui.animations.CommonTransitions.createEmpty());
    }

    // Other names of createEmpty.
    public static CommonTransitions n() { return createEmpty(); }
    public static CommonTransitions empty() { return createEmpty(); }
    public static CommonTransitions none() { return createEmpty(); }
    public static CommonTransitions create() { return createEmpty(); }
    public static CommonTransitions createTransition() { return createEmpty(); }
    public static CommonTransitions defaultTransition() { return createEmpty(); }
    public static CommonTransitions emptyTransition() { return createEmpty(); }
    public static CommonTransitions getBackTransition() { return createEmpty(); }
    public static CommonTransitions getTransition() { return createEmpty(); }
    public static CommonTransitions defaults() { return createEmpty(); }
    public static CommonTransitions getDefault() { return createEmpty(); }
    public static CommonTransitions getDefaults() { return createEmpty(); }
    public static CommonTransitions getInstance() { return createEmpty(); }
    public static CommonTransitions getInset() { return createEmpty(); }
    public static CommonTransitions getTitle() { return createEmpty(); }
    public static CommonTransitions getDefaultColor() { return createEmpty(); }
    public static CommonTransitions getDefaultSpacing() { return createEmpty(); }
    public static CommonTransitions getDisplayWidth() { return createEmpty(); }
    public static CommonTransitions isMobileInput() { return createEmpty(); }
    public static CommonTransitions getHomeScreen() { return createEmpty(); }
}
