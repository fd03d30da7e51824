package vn.garrifen.core.model;

parcelable SoundCloud;
