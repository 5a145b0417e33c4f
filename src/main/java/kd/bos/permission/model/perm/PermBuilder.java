/*
 * A small builder: records setter/value pairs and, on build, creates the object with the given
 * constructor and applies them in the order given.
 */
package kd.bos.permission.model.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class PermBuilder<T> {

    private final Supplier<T> constructor;
    private final List<Consumer<T>> setters = new ArrayList<>(8);

    private PermBuilder(Supplier<T> constructor) {
        this.constructor = constructor;
    }

    public static <T> PermBuilder<T> of(Supplier<T> constructor) {
        return new PermBuilder<>(constructor);
    }

    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        setters.add(instance -> setter.accept(instance, value));
        return this;
    }

    public T build() {
        T instance = constructor.get();
        for (Consumer<T> setter : setters) {
            setter.accept(instance);
        }
        return instance;
    }
}
