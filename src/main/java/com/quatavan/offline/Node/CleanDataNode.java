/*
 * Pipeline step that, when a clean is requested, deletes the face database, then hands the bundle
 * to the next node, or returns it if there is none.
 */
package com.quatavan.offline.Node;

import android.os.Bundle;

import com.quatavan.face.WfFaceHelper;
import com.quatavan.util.LogUtil;

public class CleanDataNode extends Node {

	public static final String LOG_TAG = CleanDataNode.class.getSimpleName();
	private boolean isRequestClean;

	public CleanDataNode(Node nextNode) {
		super(nextNode);
	}
	
	public boolean isRequestClean() {
		return this.isRequestClean;
	}
	
	public void setRequestClean(boolean isRequestClean) {
		this.isRequestClean = isRequestClean;
	}

	@Override
	public Bundle process(Bundle bundle) {
		setProcessing(true);
		if (isRequestClean()) {
			LogUtil.i(LOG_TAG, "CleanDataNode.process");
			WfFaceHelper.getInstance().deleteDb();
			// Clearing the flag makes the delete one-shot: later passes skip it until
			// setRequestClean(true) is called again.
			setRequestClean(false);
		}
		setProcessing(false);
		if (getNextNode() == null) {
			return bundle;
		}
		return getNextNode().process(bundle);
	}
	
}
