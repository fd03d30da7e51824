package vn.garrifen.core.model;

parcelable LanguageCountSong;
