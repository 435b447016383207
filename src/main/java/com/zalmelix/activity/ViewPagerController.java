package com.zalmelix.activity;

import android.os.Bundle;

/**
 * Lets a screen ask its host to show a fragment class with the given arguments.
 */
public interface ViewPagerController {

    void switchFragment(Class<?> clazz, Bundle args);
}
