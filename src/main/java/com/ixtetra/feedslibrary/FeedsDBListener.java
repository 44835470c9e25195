package com.ixtetra.feedslibrary;

import java.util.List;

public interface FeedsDBListener {
	
	void feedAdded(long idx);
	void feedDeleted(long idx);
	void feedUpdated(long idx);
	
	void transactionClosed(List<Long> addedRows, List<Long> deletedRows, List<Long> changedRows);
}
