package v1;

/**
 * Framework layer: a success callback (Codename One's util.SuccessCallback, which it is), told the result; its
 * one method is {@code b}, Codename One calls {@code onSucess}.
 */
public interface m_2<T> extends com.codename1.util.SuccessCallback<T> {
    void b(T result);

    @Override
    default void onSucess(T result) {
        b(result);
    }
}
