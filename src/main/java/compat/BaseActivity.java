package compat;

import app.compat.CompatActivity;

/**
 * The base of the app's activities.
 */
public class BaseActivity extends CompatActivity {
}
