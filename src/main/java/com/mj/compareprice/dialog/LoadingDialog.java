/*
 * Alert dialog with a custom loading layout whose text view shows a message read from string
 * resources.
 */
package com.mj.compareprice.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.mj.compareprice.R;

public final class LoadingDialog extends AlertDialog{

    private String message = null;
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        // The message is read here, before onCreate, but put on the view only in onCreate, because
        // the view exists only after setContentView has inflated the layout.
        this.message = getContext().getResources().getString(R.string.loading_dialog_msg);
    }
    
    @Override
	protected final void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.loading);
        this.messageView = (TextView) findViewById(R.id.loading_dialog_msg);

        this.messageView.setText(message);

    }

}
