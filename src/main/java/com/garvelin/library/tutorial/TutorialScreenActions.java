/*
 * Holds an immutable, serializable set of three Action values that say what a tutorial screen's
 * next, back and text buttons do. The no-argument and three-argument constructors are
 * package-private, so code outside this package can only use the two-argument form, which leaves
 * the text button as NONE. The fields are final and have only getters, so the actions cannot
 * change once built.
 */
package com.garvelin.library.tutorial;

import java.io.Serializable;

public class TutorialScreenActions implements Serializable {
    public enum Action {
        ADVANCE,
        HELP_END,
        HELP_START,
        NONE,
        START_SCAN,
        STOP_SCAN,
        START_SYNC,
        STOP_SYNC,
        AUTO_SEND,
        MSB_HELP,
        SHOW_TUTORIAL,
        PRIVACY_POLICY,
        MANUAL_SYNC,
        PAIR_NEW_TRANSMITTER
    }



    public Action getBackButton() {
        return backButton;
    }

    public Action getNextButton() {
        return nextButton;
    }

    public Action getTextButton() {
        return textButton;
    }

    /**
     * Set exactly once by each constructor and never null unless a caller passes null.
     */
    private final Action nextButton;
    private final Action backButton;
    private final Action textButton;

    TutorialScreenActions() {
        nextButton = Action.NONE;
        backButton = Action.NONE;
        textButton = Action.NONE;
    }

    public TutorialScreenActions(Action nextButton, Action backButton) {
        this.nextButton = nextButton;
        this.backButton = backButton;
        textButton = Action.NONE;

    }
    TutorialScreenActions(Action nextButton, Action backButton, Action textButton) {
        this.nextButton = nextButton;
        this.backButton = backButton;
        this.textButton = textButton;

    }

}
