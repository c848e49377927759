/*
 * Returns a new list of the registrar's getComponents() elements in the same order, where each
 * element with a non-null i() is replaced by the result of its t(), given a lambda that calls
 * traceCall; elements with a null i() are added as they are.
 */
package app.components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import ra.d_2;
import ra.i_2;

/**
 * Processor that wraps the factory of each named component in a trace section.
 */
public class TracingRegistrar implements i_2 {
    /**
     * Runs component.h().a(container) between Tracer.push and Tracer.pop; pop is in finally, so it
     * runs even when the call throws, and the call's result is returned unchanged.
     */
    private static Object traceCall(String spanName, ra.c_2 component, d_2 container) {
        try {
            Tracer.push(spanName);
            return component.h().a(container);
        } finally {
            Tracer.pop();
        }
    }

    @Override
    public List a(ComponentRegistrar registrar) {
        List<? extends ra.c_2> components = registrar.getComponents();
        List<ra.c_2> wrapped = new ArrayList<>();

        for (ra.c_2 component : components) {
            String name = component.i();
            if (name != null) {
                // The lambda needs an effectively final local to capture, because component is
                // reassigned on the next line.
                ra.c_2 original = component;
                component = component.t((ra.d_2 container) -> traceCall(name, original, container));
            }
            wrapped.add(component);
        }

        return wrapped;
    }
}
