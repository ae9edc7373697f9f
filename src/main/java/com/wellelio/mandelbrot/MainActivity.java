/*
 * Activity hosting the fractal view and the buttons that drive it. onCreate inflates the layout
 * and finds the CanvasView. Each onClickBtn method takes the clicked View and forwards to one
 * CanvasView action, or opens a help dialog built from a help layout with a single close button
 * that is restyled once the dialog is showing.
 */
package com.wellelio.mandelbrot;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

public class MainActivity extends Activity
{
    private CanvasView customCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // customCanvas stays null if the layout has no view with this id, and every button handler
        // relies on it.
        customCanvas = findViewById(R.id.signature_canvas);
    }

    public void onClickBtnBack(View view)
    {
        // Perform one zoom-out.
        customCanvas.zoomOut();
    }

    public void onClickBtnRestart(View view)
    {
        // Erase canvas.
        customCanvas.clearCanvas();
    }

    public void onClickBtnSnapshot(View view)
    {
        // Save screenshot to file.
        customCanvas.saveImage();
    }

    public void onClickBtnHelp(View view)
    {
        // Show help dialog
        showHelpDialog();
    }

    private void showHelpDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The parent is null because the builder attaches this view to the dialog itself.
        View dialoglayout = inflater.inflate(R.layout.dialog_help, null);

        builder.setView(dialoglayout)
                .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();

        // Show the help dialog
        dialog.show();

        // This is done here so we can access the constructed dialog!
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The icon goes at the start of the button text, sized to its intrinsic bounds.
        positive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close, 0, 0, 0);

        Resources res = getResources();
        positive.setTextColor(res.getColor(R.color.colorPrimaryDark));

        int colour = res.getColor(R.color.colorHelpBkgrnd);
        ColorDrawable color_drawable = new ColorDrawable(colour);

        try
        {
            // requireNonNull turns a missing window into a NullPointerException that is caught and
            // logged, so the dialog stays up with its default background.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(color_drawable);
        }
        catch (NullPointerException e)
        {
            Log.e("Mandelbrot", e.toString());
        }
    }
}
