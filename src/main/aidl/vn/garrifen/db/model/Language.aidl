package vn.garrifen.db.model;

parcelable Language;
