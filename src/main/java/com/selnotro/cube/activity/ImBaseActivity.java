/*
 * Subclass of BaseActivity whose onCreate only calls the superclass.
 */
package com.selnotro.cube.activity;

import android.os.Bundle;

public class ImBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
