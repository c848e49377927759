/*
 * Returns as its view a layout passed in the fragment's arguments instead of inflating one. Before
 * returning it, the code detaches the layout from any parent it still has.
 */
package com.garvelin.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garvelin.library.ui.AnimatedLinearLayout;

/**
 * Shows the help page handed in under "tutorialHelpPage" (MsbTutorialHelpActivity).
 */
public class BleTutorialHelpFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no arguments or no entry the page is null, so the fragment has no view; an entry of
        // another Serializable type fails the cast.
        AnimatedLinearLayout page = getArguments() == null ? null
                : (AnimatedLinearLayout) getArguments().getSerializable("tutorialHelpPage");
        // A view can have only one parent, and adding a view that is still attached elsewhere
        // throws, so the page is removed from its old parent first.
        if (page != null && page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        return page;
    }
}
