package com.obbefen;

/**
 * Told by a count-down: each remaining count, a kick when the user is still there (the count-down
 * ends), and the end of the count when nobody was.
 */
public interface ITimerUpdater {

    public void updateCurrentCount(int counter);

    public void timeUp();

    public void timerKick();
}
