package vn.garrifen.core;

/** onGameAction: 1 and 3 show the game on the TV, 2 hides it. */
interface IGameCallback {
    void onUpdateWheel(float angle);
    void onShowResult(boolean isShow, float angle, String message, int drawable);
    void onGameAction(int action);
}
