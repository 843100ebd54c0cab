package config;

import com.codename1.ui.animations.Transition;

/**
 * Framework layer: a screen transition (Codename One's animations.CommonTransitions; the code calls it Config).
 * The screens only ask for the empty transition, which shows the next screen at once, and hand it to
 * Screen.setTransitionIn/Out (Form.setTransitionInAnimator/OutAnimator) under their own names.
 */
public class Config {
    private final Transition peer;

    private Config(Transition peer) {
        this.peer = peer;
    }

    public Transition getPeer() {
        return peer;
    }

    /** No animation: the next screen replaces the current one at once. */
    public static Config createEmpty() {
        return new Config(com.codename1.ui.animations.CommonTransitions.createEmpty());
    }

    // Other names of createEmpty.
    public static Config n() { return createEmpty(); }
    public static Config empty() { return createEmpty(); }
    public static Config none() { return createEmpty(); }
    public static Config create() { return createEmpty(); }
    public static Config createTransition() { return createEmpty(); }
    public static Config defaultTransition() { return createEmpty(); }
    public static Config emptyTransition() { return createEmpty(); }
    public static Config getBackTransition() { return createEmpty(); }
    public static Config getTransition() { return createEmpty(); }
    public static Config defaults() { return createEmpty(); }
    public static Config getDefault() { return createEmpty(); }
    public static Config getDefaults() { return createEmpty(); }
    public static Config getInstance() { return createEmpty(); }
    public static Config getInset() { return createEmpty(); }
    public static Config getTitle() { return createEmpty(); }
    public static Config getDefaultColor() { return createEmpty(); }
    public static Config getDefaultSpacing() { return createEmpty(); }
    public static Config getDisplayWidth() { return createEmpty(); }
    public static Config isMobileInput() { return createEmpty(); }
    public static Config getHomeScreen() { return createEmpty(); }
}
