package app.push;

/**
 * Framework layer: a category of push actions (Codename One's push.PushActionCategory, which it is): an id and
 * the actions (buttons) a push message of that category offers; app.push.CallbackProvider hands them out.
 */
public class PushCallback extends com.codename1.push.PushActionCategory {
    public PushCallback(String id, com.codename1.push.PushAction... actions) {
        super(id, actions);
    }
}
