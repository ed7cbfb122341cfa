/*
 * A dialog keypad for entering a bounded decimal number. The typed text is kept in output and
 * copied into the EditText after each accepted key. The digit, dot, sign and erase handlers check
 * the min, max and decimal-place limits from the NumPadConfiguration before they change it.
 * Cancelling and touching outside are disabled, so the only way out is the close button, which
 * parses output and reports it with the configuration key through its listener.
 */
package com.dalvavia.flircamera.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.NumPadConfiguration;

public class NumericPopup extends Dialog implements View.OnClickListener {
	/**
	 * output is the authoritative text, and the EditText only mirrors it. It starts as
	 * Float.toString of sourceValue, so 10 becomes "10.0"; with one decimal allowed, further
	 * digits are then refused.
	 */
	private String output = "";
	private final NumPadConfiguration configuration;
	private EditText currentValue;

	public NumericPopup(Context context, NumPadConfiguration configuration) {
		super(context);
		this.configuration = configuration;
		this.output = Float.toString(this.configuration.sourceValue);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event == null) return super.dispatchKeyEvent(event);
		// The Enter key is reported as unhandled instead of being dispatched to the dialog's
		// views, so it cannot trigger actions there.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) return false;
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.numeric_keyboard);

		TextView description = findViewById(R.id.numpad_description);
		description.setText(configuration.description);

		currentValue = findViewById(R.id.numpad_value);
		currentValue.setText(output);
		findViewById(R.id.numpad_0).setOnClickListener(this);
		findViewById(R.id.numpad_1).setOnClickListener(this);
		findViewById(R.id.numpad_2).setOnClickListener(this);
		findViewById(R.id.numpad_3).setOnClickListener(this);
		findViewById(R.id.numpad_4).setOnClickListener(this);
		findViewById(R.id.numpad_5).setOnClickListener(this);
		findViewById(R.id.numpad_6).setOnClickListener(this);
		findViewById(R.id.numpad_7).setOnClickListener(this);
		findViewById(R.id.numpad_8).setOnClickListener(this);
		findViewById(R.id.numpad_9).setOnClickListener(this);

		findViewById(R.id.numpad_erase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Erasing an empty entry does nothing; erasing can leave "-" or a trailing dot
				// behind, which the close handler still accepts.
				if (output.length() == 0) return;
				output = output.substring(0, output.length() - 1);
				currentValue.setText(output);
			}
		});

		findViewById(R.id.numpad_dot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (output.indexOf('.') > -1) return;
				// Prefixes a zero, so "" becomes "0." and "-" becomes "-0.".
				if (output.length() == 0 || output.equals("-")) output = output + "0";
				if (Float.parseFloat(output) >= configuration.max) return;
				if (output.startsWith("-") && Float.parseFloat(output) <= configuration.min) return;
				output = output + ".";
				currentValue.setText(output);
			}
		});

		View negative = findViewById(R.id.numpad_negative);
		if (configuration.showNegative) {
			negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The minus sign is accepted only as the first character.
					if (output.length() > 0) return;
					output = "-";
					currentValue.setText(output);
				}
			});
		} else {
			negative.setVisibility(View.GONE);
		}

		findViewById(R.id.numpad_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty entry or a lone "-" is reported as 0, and a trailing dot such as "12."
				// parses as 12.0.
				if (output.length() == 0 || output.equals("-")) output = "0";
				configuration.listener.onValueChanged(configuration.key, Float.parseFloat(output));
				dismiss();
			}
		});

        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException e) {
            // ignore.
        }
	}

	@Override
	public void onClick(View view) {
		// Shared by all ten digit buttons; each appends its own label.
		String newOutput = output + ((TextView) view).getText();
		// The range check is skipped right after a dot. Otherwise, with a max of 100, "99"
		// followed by 5 gives 995 and is refused, and with a min of 0, "-" followed by 3 gives -3
		// and is refused. The min is checked only on negative entries, as more digits can still
		// lift a positive entry such as "1" above a min of 5.
		if ((output.length() == 0 || (output.length() > 0 && output.charAt(output.length() - 1) != '.')) && ((newOutput.length() > 0 && Float.parseFloat(newOutput) > configuration.max) || (newOutput.startsWith("-") && Float.parseFloat(newOutput) < configuration.min))) return;
		// Limits the digits after the dot: with 2 decimals allowed, "1.23" followed by 4 has 3 and
		// is refused.
		if (newOutput.indexOf('.') > -1 && newOutput.length() - 1 - newOutput.indexOf('.') > configuration.decimals) return;
		output = newOutput;
		currentValue.setText(output);
	}
}
