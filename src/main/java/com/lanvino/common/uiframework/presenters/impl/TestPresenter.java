/*
 * Fires test events. instantEvent sends one event with a random number from 0 up to 20 in its
 * text, while startTimer runs a timer that fires EVERY_5_SECONDS_EVENT at once and then every 5000
 * ms until stopTimer.
 */
package com.lanvino.common.uiframework.presenters.impl;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import java.util.Timer;
import java.util.TimerTask;

public class TestPresenter extends AbstractPresenter{
	
	public enum Events implements IPresenterEventTypeEnum {
		EVERY_5_SECONDS_EVENT,
		INSTANT_EVENT
	}
	
	private Timer mTimer;
	private TimerTask mTimerTask = new TimedEvent();
	
    public void instantEvent(){
        firePresenterEvent(Events.INSTANT_EVENT, "Eventing! " + Math.random()*20);
    }
    
    public void startTimer(){
        // Cancels any running timer first so a restart never leaves two timers firing.
        if (mTimer != null){
            mTimer.cancel();
            mTimerTask.cancel();
        }

        // The argument true makes a daemon thread, which doesn't keep the JVM alive.
        mTimer = new Timer(true);
        
        // A cancelled TimerTask cannot be scheduled again, so each start needs a fresh one.
        mTimerTask = new TimedEvent();
        
        mTimer.scheduleAtFixedRate(mTimerTask, 0, (long)5000);        
    }
    
    public void stopTimer(){
        if (mTimer != null){
            mTimer.cancel();
            mTimerTask.cancel();
        }
    }
    
    private class TimedEvent extends TimerTask {

        public void run() {
            // Runs on the timer's thread, not on the thread that called startTimer.
            firePresenterEvent(Events.EVERY_5_SECONDS_EVENT, "Scheduled! " + Math.random()*20);
        }
        
    };
}
