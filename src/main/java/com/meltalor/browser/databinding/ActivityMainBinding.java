/*
 * Gives typed access to the views of the activity_main layout. inflate builds the view tree from
 * that layout and hands its root to bind. bind looks up each required child by id and either
 * returns a binding holding direct references or throws, naming the first id it could not find.
 * The root must be a LinearLayout, and it is exposed both through getRoot and as mainLayout. All
 * fields are final and set once in the private constructor, so a binding always refers to one
 * fixed tree.
 */
package com.meltalor.browser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meltalor.browser.R;

/**
 * ViewBinding class for activity_main.xml
 */
public final class ActivityMainBinding implements ViewBinding {
    
    /**
     * The view that bind was given, cast to LinearLayout; getRoot returns it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnMenu;

    @NonNull
    public final ImageButton btnStar;

    @NonNull
    public final EditText etUrl;

    @NonNull
    public final ImageView ivAppIcon;

    /**
     * The same object as rootView, not a separate child found by id.
     */
    @NonNull
    public final LinearLayout mainLayout;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final WebView webview;

    private ActivityMainBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton btnMenu,
            @NonNull ImageButton btnStar,
            @NonNull EditText etUrl,
            @NonNull ImageView ivAppIcon,
            @NonNull LinearLayout mainLayout,
            @NonNull TextView tvStatus,
            @NonNull WebView webview) {
        this.rootView = rootView;
        this.btnMenu = btnMenu;
        this.btnStar = btnStar;
        this.etUrl = etUrl;
        this.ivAppIcon = ivAppIcon;
        this.mainLayout = mainLayout;
        this.tvStatus = tvStatus;
        this.webview = webview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Builds a detached tree: no parent supplies layout params and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed so the root gets layout params made for that parent. Attaching is
        // done by hand below, so the inflater returns the layout's own root rather than the
        // parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it names the view that was
        // missing.
        int id;
        missingId: {
            id = R.id.btn_menu;
            ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) {
                break missingId;
            }

            id = R.id.btn_star;
            ImageButton btnStar = ViewBindings.findChildViewById(rootView, id);
            if (btnStar == null) {
                break missingId;
            }

            id = R.id.et_url;
            EditText etUrl = ViewBindings.findChildViewById(rootView, id);
            if (etUrl == null) {
                break missingId;
            }

            id = R.id.iv_app_icon;
            ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivAppIcon == null) {
                break missingId;
            }

            // The root also serves as mainLayout. A root that is not a LinearLayout makes this
            // cast throw ClassCastException instead of the missing-view error.
            LinearLayout mainLayout = (LinearLayout) rootView;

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

            return new ActivityMainBinding((LinearLayout) rootView, btnMenu, btnStar, etUrl,
                    ivAppIcon, mainLayout, tvStatus, webview);
        }
        // Reached only through a break. The name has the package:type/entry form, so a missing
        // webview gives a message ending in com.meltalor.browser:id/webview.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
