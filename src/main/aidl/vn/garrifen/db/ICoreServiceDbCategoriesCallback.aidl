package vn.garrifen.db;

import vn.garrifen.db.model.Category;

interface ICoreServiceDbCategoriesCallback {
    void onSuccess(in List<Category> categories);
    void onError(int code, String message, String traceId);
}
