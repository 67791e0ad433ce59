/*
 * Shows a text field above a 返回 button. Pressing the button ends the activity with RESULT_OK, and
 * the typed text goes back in the "respond" extra to whatever started this page for a result.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NativePageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText editText = new EditText(this);
        Button button = new Button(this);
        button.setText("返回");
        button.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("respond", editText.getText().toString());
            // The result has to be set before finish. If finish ran first, the caller would get
            // RESULT_CANCELED and no text.
            setResult(RESULT_OK, intent);
            finish();
        });
        layout.addView(editText);
        layout.addView(button);
        setContentView(layout);
    }
}
