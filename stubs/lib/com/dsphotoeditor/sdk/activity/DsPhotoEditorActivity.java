// Stand-in for the DS Photo Editor SDK's editor screen (com.dsphotoeditor.sdk), which ships only as
// a local AAR and is on no Maven repository. It edits nothing: it hands the picture back unchanged
// as RESULT_OK with the same data URI, which is what PhotoEditorLauncher's caller reads.
package com.dsphotoeditor.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DsPhotoEditorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().setData(getIntent().getData()));
        finish();
    }
}
