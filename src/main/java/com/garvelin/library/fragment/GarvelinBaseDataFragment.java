package com.garvelin.library.fragment;

/**
 * Base class for garvelin fragments that load and show data
 */
public abstract class GarvelinBaseDataFragment extends GarvelinBaseFragment {

    /**
     * Refresh any dynamic components of the fragment
     */
    public abstract void refresh();
}
