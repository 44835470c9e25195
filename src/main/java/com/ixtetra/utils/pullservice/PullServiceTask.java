package com.ixtetra.utils.pullservice;

/***
 * Refresh task that is requested by the PullService
 * 
 *
 */
public interface PullServiceTask {
		
	/**
	 * Only SUCCESS clears the pending flag. Any other value counts as failure.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
		
			public int execute(int pullTriggerType);

            /**
             * Called from the timeout timer thread while execute may still be running.
             */
            public void cancel();
				
}
