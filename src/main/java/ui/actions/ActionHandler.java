/*
 * Behavior element that reacts to an Action passed to onAction.
 */
package ui.actions;

public interface ActionHandler extends ui.Behavior.Element {

    void onAction( Action action );
}
