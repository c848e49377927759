/*
 * A source element that also reports a string label.
 */
package metadata;

import declarations.SourceElement;

public interface StabilityLabel extends SourceElement {

    String getLabel();
}
