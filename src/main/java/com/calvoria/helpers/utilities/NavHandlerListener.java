package com.calvoria.helpers.utilities;

/**
 * Lets a fragment with its own toolbar ask the hosting activity to open the navigation drawer.
 */
public interface NavHandlerListener {
    void onNavOpenRequested();
}
