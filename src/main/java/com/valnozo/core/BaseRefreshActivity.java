/*
 * Abstract AppCompatActivity base that makes each subclass implement a no-argument refreshContent
 * method.
 */
package com.valnozo.core;

import android.support.v7.app.AppCompatActivity;

abstract public class BaseRefreshActivity extends AppCompatActivity {
	public abstract void refreshContent();
}
