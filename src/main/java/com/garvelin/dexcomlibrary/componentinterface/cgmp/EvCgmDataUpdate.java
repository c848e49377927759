package com.garvelin.dexcomlibrary.componentinterface.cgmp;

/**
 * Carries no data; receiving the event is the whole signal.
 */
public class EvCgmDataUpdate {
    //might want to include some interesting data here to pass to listeners
}
