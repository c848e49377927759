/*
 * Copies one object into another through a copier class found by naming convention. copy asks
 * getCopier for the source's runtime class. getCopier returns a cached instance if there is one;
 * otherwise it walks up the superclasses, creates the first copier class that loads, and caches it
 * under the class it was asked for.
 */
package net.belnozo.easycopy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Copies an object into another through the copier of the source's class, the class named
 * <Class>_EasyCopyCopier (or that of its nearest superclass that has one).
 */
public final class CopyUtil {

    private static final String COPIER_SUFFIX = "_EasyCopyCopier";

    private static final Map<Class<?>, Copier<Object>> COPIERS = new ConcurrentHashMap<>();

    private CopyUtil() {
    }

    public static <T> void copy(T source, T target) {
        getCopier(source.getClass()).copy(source, target);
    }

    @SuppressWarnings("unchecked")
    static Copier<Object> getCopier(Class<?> clazz) {
        Copier<Object> copier = COPIERS.get(clazz);
        if (copier != null) {
            return copier;
        }
        // For B extends A where only A has a copier, loading B's copier name throws
        // ClassNotFoundException, A's loads, and the A copier is cached under B. Object itself is
        // never tried.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Class<?> copierClass = Class.forName(c.getName() + COPIER_SUFFIX, true, clazz.getClassLoader());
                copier = (Copier<Object>) copierClass.getDeclaredConstructor().newInstance();
                COPIERS.put(clazz, copier);
                return copier;
            } catch (ClassNotFoundException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + c.getName() + COPIER_SUFFIX, e);
            }
        }
        throw new IllegalArgumentException("No copier for " + clazz.getName());
    }
}
