/*
 * Builds a camera screen by stacking four full-size layers in one frame: a preview surface, a
 * viewfinder, an AR overlay and a centred message label, with each later child drawn over the
 * earlier ones. Every constructor creates these children. Callers reach the
 * preview and the overlay through getters, and show or hide the message label with
 * setExpiredVisibility.
 */
package com.valdetra.sfbarcode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.optiscan.scanner.ViewFinderView;
import com.optiscan.scanner.tensorflow.view.ar.ArOverlayView;

public class SFCameraView extends FrameLayout {
    private PreviewView previewView;
    private ViewFinderView viewFinderView;
    private ArOverlayView arOverlayView;
    private TextView textView;

    public SFCameraView( Context context ) {
        this( context, null );
    }

    public SFCameraView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        previewView = new PreviewView( context, attrs );
        viewFinderView = new ViewFinderView( context, attrs );
        arOverlayView = new ArOverlayView( context, attrs );
        textView = new TextView( context, attrs );
        textView.setGravity( Gravity.CENTER );
        textView.setTextSize( 18 );
        textView.setPadding( 20, 0, 20, 0 );
        textView.setTextColor( Color.parseColor( "#C0C0C0" ) );
        textView.setText( "The Acme SDK licence validation failed. Your licence key has expired!" );
        // One shared params object makes every layer fill the frame and centre its content.
        LayoutParams fillParent = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER );
        addView( previewView, fillParent );
        addView( viewFinderView, fillParent );
        addView( arOverlayView, fillParent );
        addView( textView, fillParent );
        // The label starts hidden, so the live preview shows until setExpiredVisibility is called
        // with true.
        textView.setVisibility( GONE );
        previewView.setVisibility( VISIBLE );
    }

    public SFCameraView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    /**
     * A true flag swaps in msg and shows the label above all the other layers, while false hides
     * it and leaves the last text in place. A null flag throws NullPointerException when it is
     * unboxed.
     */
    public void setExpiredVisibility( Boolean visibility, String msg ) {
        if ( visibility ) {
            textView.setText( msg );
            textView.setVisibility( VISIBLE );
        } else {
            textView.setVisibility( GONE );
        }
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    public ArOverlayView getArOverlayView() {
        return arOverlayView;
    }
}
