/*
 * Callbacks for feed rows added, deleted or updated by id, plus a per-transaction summary of ids.
 */
package com.ixtetra.feedslibrary;

import java.util.List;

public interface FeedsDBListener {
	
	void feedAdded(long feedId);
	void feedDeleted(long feedId);
	void feedUpdated(long feedId);
	
	void transactionClosed(List<Long> addedRows, List<Long> changedRows, List<Long> deletedRows);
}
