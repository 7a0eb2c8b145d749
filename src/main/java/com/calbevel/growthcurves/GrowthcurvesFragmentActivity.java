package com.calbevel.growthcurves;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Common base of the app's action-bar screens.
 */
public class GrowthcurvesFragmentActivity extends SherlockFragmentActivity {
}
