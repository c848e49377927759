/*
 * Mutable int holder that starts at zero, read with getValue and replaced with setValue;
 * InsulinDose holds one by reference.
 */
package app.insulin;

import java.io.Serializable;

public class Counter implements Serializable {
    private int value=0;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value=value;
    }
}
