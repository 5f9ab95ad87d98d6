/*
 * Binds the dialog_audio_input layout: a radio group with a default-microphone option, plus select
 * and cancel buttons. bind checks four children by id and returns a binding with direct references
 * to them, or throws a NullPointerException naming the first id not found. inflate only builds the
 * tree and then defers to bind.
 */
package com.meltalor.browser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meltalor.browser.R;

/**
 * ViewBinding class for dialog_audio_input.xml
 */
public final class DialogAudioInputBinding implements ViewBinding {
    
    /**
     * Root passed to bind, cast to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final Button btnSelect;

    /**
     * Looked up from the root rather than from radioGroupMicrophones, so it may sit anywhere below
     * the root.
     */
    @NonNull
    public final RadioButton radioDefaultMic;

    @NonNull
    public final RadioGroup radioGroupMicrophones;

    private DialogAudioInputBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnCancel,
            @NonNull Button btnSelect,
            @NonNull RadioButton radioDefaultMic,
            @NonNull RadioGroup radioGroupMicrophones) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnSelect = btnSelect;
        this.radioDefaultMic = radioDefaultMic;
        this.radioGroupMicrophones = radioGroupMicrophones;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAudioInputBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation: no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAudioInputBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching, so the returned view is the dialog root itself. Attaching,
        // if asked for, happens next and needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_audio_input, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAudioInputBinding bind(@NonNull View rootView) {
        // Tracks the id being looked up. After a break it names the missing view.
        int id;
        missingId: {
            id = R.id.btnCancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnSelect;
            Button btnSelect = ViewBindings.findChildViewById(rootView, id);
            if (btnSelect == null) {
                break missingId;
            }

            id = R.id.radioDefaultMic;
            RadioButton radioDefaultMic = ViewBindings.findChildViewById(rootView, id);
            if (radioDefaultMic == null) {
                break missingId;
            }

            id = R.id.radioGroupMicrophones;
            RadioGroup radioGroupMicrophones = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupMicrophones == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the layout's top view is not a
            // LinearLayout.
            return new DialogAudioInputBinding((LinearLayout) rootView, btnCancel, btnSelect,
                    radioDefaultMic, radioGroupMicrophones);
        }
        // For example, a missing cancel button gives "Missing required view with ID:
        // com.meltalor.browser:id/btnCancel".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
