/*
 * Binds the activity_main_new layout, which holds navigation buttons, an address field, a status
 * line and a WebView. inflate creates the tree and passes its root to bind. bind fetches eight
 * required children by id in a fixed order and builds the binding from them, or throws, naming the
 * first one that is absent. Callers keep the binding and use its public final fields in place of
 * repeated findViewById calls. getRoot returns the LinearLayout at the top of the tree.
 */
package com.meltalor.browser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meltalor.browser.R;

/**
 * ViewBinding class for activity_main_new.xml
 */
public final class ActivityMainNewBinding implements ViewBinding {
    
    /**
     * Root of the bound tree. bind casts it, so the layout's top view must be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnAudio;

    @NonNull
    public final Button btnBack;

    @NonNull
    public final Button btnForward;

    @NonNull
    public final Button btnGo;

    @NonNull
    public final Button btnUpload;

    @NonNull
    public final EditText etUrl;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final WebView webview;

    private ActivityMainNewBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnAudio,
            @NonNull Button btnBack,
            @NonNull Button btnForward,
            @NonNull Button btnGo,
            @NonNull Button btnUpload,
            @NonNull EditText etUrl,
            @NonNull TextView tvStatus,
            @NonNull WebView webview) {
        this.rootView = rootView;
        this.btnAudio = btnAudio;
        this.btnBack = btnBack;
        this.btnForward = btnForward;
        this.btnGo = btnGo;
        this.btnUpload = btnUpload;
        this.etUrl = etUrl;
        this.tvStatus = tvStatus;
        this.webview = webview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainNewBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for a tree that gets no parent layout params and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainNewBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here, so inflate returns the layout's own root. With a
        // parent given, the root still gets that parent's layout params.
        View root = inflater.inflate(R.layout.activity_main_new, parent, false);
        // When true, parent must be non-null. The root is added as the parent's last child before
        // binding.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainNewBinding bind(@NonNull View rootView) {
        // Set before each lookup so the exception after the block reports the id that failed.
        int id;
        missingId: {
            // Lookups run in this order and stop at the first null. If both btn_audio and webview
            // are absent, only btn_audio is reported.
            id = R.id.btn_audio;
            Button btnAudio = ViewBindings.findChildViewById(rootView, id);
            if (btnAudio == null) {
                break missingId;
            }

            id = R.id.btn_back;
            Button btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_forward;
            Button btnForward = ViewBindings.findChildViewById(rootView, id);
            if (btnForward == null) {
                break missingId;
            }

            id = R.id.btn_go;
            Button btnGo = ViewBindings.findChildViewById(rootView, id);
            if (btnGo == null) {
                break missingId;
            }

            id = R.id.btn_upload;
            Button btnUpload = ViewBindings.findChildViewById(rootView, id);
            if (btnUpload == null) {
                break missingId;
            }

            id = R.id.et_url;
            EditText etUrl = ViewBindings.findChildViewById(rootView, id);
            if (etUrl == null) {
                break missingId;
            }

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.webview;
            WebView webview = ViewBindings.findChildViewById(rootView, id);
            if (webview == null) {
                break missingId;
            }

            // Reached only when all eight lookups found a view.
            return new ActivityMainNewBinding((LinearLayout) rootView, btnAudio, btnBack,
                    btnForward, btnGo, btnUpload, etUrl, tvStatus, webview);
        }
        // Turns the numeric id into its name, such as com.meltalor.browser:id/btn_go, so the error
        // message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
