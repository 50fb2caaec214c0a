/*
 * A leaf state with no entry, exit or do actions; HierarchicalState treats reaching it as
 * completion.
 */
package com.lanvino.common.util.statecharts;

import android.content.Context;

/*
 * 
 * A final state 
 * 
 */

public class FinalState extends SimpleState {
    public FinalState(Context ctx, String name, StateContainer parent)
	throws StatechartException {
	super(ctx, name, parent, null, null, null);
    }

}
