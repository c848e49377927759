package net.belnozo.easycopy;

/**
 * Copies the fields of one class, inherited ones included, from source to target.
 */
public interface Copier<T> {
    void copy(T source, T target);
}
