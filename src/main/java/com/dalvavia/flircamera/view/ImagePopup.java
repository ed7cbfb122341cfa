/*
 * Shows the image at a URI in a borderless dialog with a transparent background and a fixed size,
 * and closes it on the first touch anywhere.
 */
package com.dalvavia.flircamera.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalvavia.flircamera.R;

public class ImagePopup extends Dialog {
	private final Uri imageUri;

	public ImagePopup(Context context, Uri uri) {
        super(context);
        this.imageUri = uri;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_popup);
		((ImageView) findViewById(R.id.imagePopupSrc)).setImageURI(imageUri);
		// Forces an 800x600 window; if the window or its attributes are null, the exception is
		// swallowed and the size stays at its default.
		try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = 800;
            layoutParams.height = 600;
            getWindow().setAttributes(layoutParams);
        } catch (NullPointerException e) {
            // ignore.
        }
		// A fully transparent background removes the default dialog frame, so only the layout's
		// content is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch dismisses the popup, including a touch on the image itself; the event still
		// goes to the base dialog so normal handling continues.
		dismiss();
		return super.dispatchTouchEvent(ev);
	}
}
