/*
 * Applies the runtime theme through ThemeUtils before the superclass onCreate runs, for every
 * activity extending this class.
 */
package ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.res.ThemeUtils;

public abstract class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ThemeUtils.instance.applyRuntimeTheme(this);
    super.onCreate(savedInstanceState);
  }
}
