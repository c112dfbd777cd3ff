package com.zennonix.olamide;

/** Attribute arrays of the app's custom views. */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {
        // Indices: 0 adjust, 1 heightRatio, 2 relativeTo, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
