/*
 * Collects a typed password and returns it unchecked as a result extra, leaving any check to the
 * screen that started it.
 */
package com.rendavan.frotcomfree.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.rendavan.frotcomfree.R;

public class AdvSettingsPaswordActivity extends AppCompatActivity {

    /**
     * Key under which the typed text is returned; the About screen reads the result with this
     * constant.
     */
    public static final String RESULT_EXTRA_PASSWORD = "com.rendavan.frotcomfree.activities.AdvSettingsPasswordActivity.extra_password";

    // UI references.
    private EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv_password);

        mPasswordView = (EditText) findViewById(R.id.adv_settings_password);
    }

    public void onClickOk(View view)
    {
        // An empty field still returns RESULT_OK, with an empty string as the extra.
        final String password = mPasswordView.getText().toString();

        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_EXTRA_PASSWORD,password);
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
