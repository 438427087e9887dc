package com.dorratra.util.finder;

import com.dorratra.util.text.IStringLocalizer;

/* Stand-in for the APM agent's IResourceFinderFeedback (host class): receives the outcome of a resource lookup. */
public interface IResourceFinderFeedback
{
	IStringLocalizer IResourceFinderFeedback_getStringLocalizer();

	void IResourceFinderFeedback_feedbackStatus(String theStatusMessage);

	void IResourceFinderFeedback_feedbackFailure(String theFailureMessage);

	void IResourceFinderFeedback_feedbackSuccess(String theSuccessMessage);
}
